/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * The grid of a list: rows of the bill entity that pass the list's filter parameter, the opener's list
 * filter and the plug-ins' and listeners' setFilter; columns the plug-ins may hide; the user's selection.
 */
public class BillList extends Control {
    private String billFormId;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private List<String> columns = new ArrayList<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private FilterParameter filterParameter = new FilterParameter();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> columnsListeners = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public MainEntityType getEntityType() {
        return host.Meta.require(billFormId).entityType();
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public List<String> getColumns() {
        return columns;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        columnsListeners.add(listener);
    }

    /** Selects the shown rows at these indexes, as the user's clicks would. */
    public void select(int... indexes) {
        selectedRows = new ListSelectedRowCollection();
        for (int i : indexes) {
            selectedRows.add(row(i));
        }
    }

    private ListSelectedRow row(int i) {
        ListSelectedRow row = new ListSelectedRow(rows.get(i).get("id"));
        row.setRowKey(i);
        if (rows.get(i).containsProperty("number")) {
            row.setNumber(rows.get(i).getString("number"));
        }
        return row;
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
    }

    /** A click on a hyperlink of a row: the row is selected, then the list plug-ins hear the click. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        select(rowIndex);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(this, fieldName, rowIndex, row(rowIndex)));
        for (Object p : host.Session.plugins(view)) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
    }

    /** Builds the filter (setFilter of each list plug-in and listener) and the columns, then queries the rows. */
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this, null);
        e.getQFilters().addAll(filterParameter.getQFilters());
        e.setOrderBy(filterParameter.getOrderBy());
        if (view.getFormShowParameter() instanceof ListShowParameter) {
            e.getQFilters().addAll(((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters());
        }
        List<IListColumn> listColumns = new ArrayList<>();
        for (String c : host.Meta.require(billFormId).listColumns().split(",")) {
            listColumns.add(new ListColumn(c.trim()));
        }
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, listColumns);
        for (Object p : host.Session.plugins(view)) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
                ((AbstractListPlugin) p).beforeCreateListColumns(columnsArgs);
            }
        }
        setFilterListeners.forEach(l -> l.setFilter(e));
        columnsListeners.forEach(l -> l.beforeCreateListColumns(columnsArgs));
        columns = new ArrayList<>();
        listColumns.stream().filter(c -> c.getVisible() != 0).forEach(c -> columns.add(c.getListFieldKey()));
        rows = host.Store.get().query(billFormId, "id," + String.join(",", columns), e.getQFilters().toArray(new QFilter[0]),
                e.getOrderBy() == null ? "id" : e.getOrderBy(), -1);
        selectedRows.removeIf(s -> rows.stream().noneMatch(r -> r.get("id").equals(s.getPrimaryKeyValue())));
        StringBuilder sb = new StringBuilder("list " + key + " " + columns + ": " + rows.size() + " rows");
        for (DynamicObject r : rows) {
            sb.append("\n  ").append(host.Runner.text(r));
        }
        host.Client.record(view, sb.toString());
    }

    public void refreshData() {
        refresh();
    }
}
