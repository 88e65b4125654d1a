/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

/** A hyperlink clicked in a row of a list. */
public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    private final ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, ListSelectedRow currentRow) {
        super(source, fieldName, rowIndex);
        this.currentRow = currentRow;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }
}
