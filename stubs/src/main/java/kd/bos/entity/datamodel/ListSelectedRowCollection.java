/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private boolean clearFlag;

    /** Whether the rows stand for an emptied choice (the field the selector serves is cleared). */
    public boolean isClearFlag() {
        return clearFlag;
    }

    public void setClearFlag(boolean clearFlag) {
        this.clearFlag = clearFlag;
    }

    /** The rows chosen on the list (the list's own rows, not those of an entry). */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(this);
        return rows;
    }

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }
}
