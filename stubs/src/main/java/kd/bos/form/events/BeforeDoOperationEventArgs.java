/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;
    private String cancelMessage;

    public BeforeDoOperationEventArgs(FormOperate source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    /** For an operation of a list page: the rows selected in its list. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedData() {
        kd.bos.form.IFormView view = ((FormOperate) getSource()).getView();
        kd.bos.form.control.Control list = view == null ? null : view.getControl("billlistap");
        return list instanceof kd.bos.list.BillList ? ((kd.bos.list.BillList) list).getSelectedRows() : new kd.bos.entity.datamodel.ListSelectedRowCollection();
    }
}
