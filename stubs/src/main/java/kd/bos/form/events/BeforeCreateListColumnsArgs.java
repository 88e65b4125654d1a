/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public void addListColumn(IListColumn column) {
        listColumns.add(column);
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** The column of this field, or null. */
    public IListColumn getListColumn(String listFieldKey) {
        return listColumns.stream().filter(c -> listFieldKey.equals(c.getListFieldKey())).findFirst().orElse(null);
    }
}
