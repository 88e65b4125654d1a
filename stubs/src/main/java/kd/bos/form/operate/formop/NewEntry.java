/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.operate.formop;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

/** Adds a row to an entry of the page (the entry named after the type, "newentry:entry"). */
public class NewEntry extends FormOperate {
    private final String entryKey;

    public NewEntry(String entryKey) {
        this.entryKey = entryKey;
    }

    @Override
    public OperationResult invoke() {
        view.getModel().createNewEntryRow(entryKey);
        view.updateView(entryKey);
        return new OperationResult();
    }
}
