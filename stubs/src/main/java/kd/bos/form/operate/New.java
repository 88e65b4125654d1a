/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.operate;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

/** Starts a new record in the page (afterCreateNewData). */
public class New extends FormOperate {
    @Override
    public OperationResult invoke() {
        newData(view);
        return new OperationResult();
    }

    public static void newData(IFormView view) {
        view.getFormShowParameter().setStatus(OperationStatus.ADDNEW);
        view.getModel().createNewData();
        host.Session.plugins(view).forEach(p -> p.afterCreateNewData(new EventObject(view)));
        view.getModel().setDataChanged(false);
    }
}
