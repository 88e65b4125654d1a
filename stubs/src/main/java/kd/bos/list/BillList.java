/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/** The grid of a list: rows of the bill entity that pass the plug-ins' filters, and the user's selection. */
public class BillList extends Control {
    private String billFormId;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Selects the shown rows at these indexes, as the user's clicks would. */
    public void select(int... indexes) {
        selectedRows = new ListSelectedRowCollection();
        for (int i : indexes) {
            ListSelectedRow row = new ListSelectedRow(rows.get(i).get("id"));
            row.setRowKey(i);
            selectedRows.add(row);
        }
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
    }

    /** Runs each list plug-in's setFilter, then queries the rows of the bill entity. */
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this, null);
        for (Object p : host.Session.plugins(view)) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        }
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        rows = host.Store.get().query(billFormId, host.Meta.require(billFormId).listColumns(), filters.toArray(new QFilter[0]),
                e.getOrderBy() == null ? "id" : e.getOrderBy(), -1);
        selectedRows.removeIf(s -> rows.stream().noneMatch(r -> r.get("id").equals(s.getPrimaryKeyValue())));
        StringBuilder sb = new StringBuilder("list " + key + ": " + rows.size() + " rows");
        for (DynamicObject r : rows) {
            sb.append("\n  ").append(r);
        }
        host.Client.record(view, sb.toString());
    }
}
