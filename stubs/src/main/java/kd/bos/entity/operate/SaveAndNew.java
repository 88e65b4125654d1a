/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.operate;

import kd.bos.entity.operate.result.OperationResult;

/** A save; when it succeeds the page starts a new record (afterCreateNewData). */
public class SaveAndNew extends Save {
    @Override
    public String getType() {
        return "save";
    }

    @Override
    public OperationResult invoke() {
        OperationResult result = super.invoke();
        if (result.isSuccess()) {
            kd.bos.form.operate.New.newData(view);
        }
        return result;
    }
}
