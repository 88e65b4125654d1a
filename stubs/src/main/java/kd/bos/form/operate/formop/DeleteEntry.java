/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.operate.formop;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.FormOperate;

/** Deletes the rows selected in an entry grid of the page (the entry named after the type, "deleteentry:entry"). */
public class DeleteEntry extends FormOperate {
    private final String entryKey;

    public DeleteEntry(String entryKey) {
        this.entryKey = entryKey;
    }

    @Override
    public OperationResult invoke() {
        view.getModel().deleteEntryRows(entryKey, ((EntryGrid) view.getControl(entryKey)).getSelectRows());
        view.updateView(entryKey);
        return new OperationResult();
    }
}
