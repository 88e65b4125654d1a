/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.ClearSelectionListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.list.events.ListRowSelectAllListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;

/**
 * The grid of a list: rows of its entity that pass the list's filters, the opener's list filter and the
 * plug-ins' and listeners' setFilter; columns the plug-ins may hide or add; the user's selection. A
 * form may hold several lists, each with its own entity.
 */
public class BillList extends AbstractGrid {
    private final BillListContext context = new BillListContext();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private List<String> columns = new ArrayList<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private FilterParameter filterParameter = new FilterParameter();
    private final FilterParameter queryFilterParameter = new FilterParameter();
    private String orderBy;
    private boolean multi = true;
    private int pageRow;
    private int pageIndex;
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> columnsListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowDoubleClickListeners = new ArrayList<>();
    private final List<ListRowSelectAllListener> selectAllListeners = new ArrayList<>();
    private final List<ClearSelectionListener> clearListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final List<kd.bos.entity.datamodel.events.PackageDataListener> packageListeners = new ArrayList<>();

    private final List<kd.bos.form.events.HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<kd.bos.list.events.CreateListDataProviderListener> providerListeners = new ArrayList<>();

    /** The listener gives the list the provider of its rows (after the list plug-ins). */
    public void addCreateListDataProviderListener(kd.bos.list.events.CreateListDataProviderListener listener) {
        if (!providerListeners.contains(listener)) {
            providerListeners.add(listener);
        }
    }
    private int focusRow = -1;
    private boolean clearSelection;

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** Whether the next refresh drops the selection. */
    public void setClearSelection(boolean clearSelection) {
        this.clearSelection = clearSelection;
    }

    /** How many rows the list's filter gives. */
    public int getRealCount() {
        return rows.size();
    }

    /** The key of the row the user is on; null when none. */
    public Object getFocusRowPkId() {
        return focusRow < 0 || focusRow >= rows.size() ? null : rows.get(focusRow).get("id");
    }

    /** Every row the list shows. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            all.add(row(i));
        }
        return all;
    }

    /** Selects these rows (by index), as the page does. */
    public void selectRows(int[] indexes) {
        selectedRows = new ListSelectedRowCollection();
        for (int i : indexes) {
            if (i >= 0 && i < rows.size()) {
                selectedRows.add(row(i));
            }
        }
    }

    /** Selects the shown row at this index (alone), as the page does; true also makes it the row the user is on. */
    public void selectRows(int index, boolean focus) {
        selectRows(new int[]{index});
        if (focus && index >= 0 && index < rows.size()) {
            focusRow = index;
        }
    }

    /** The page clicks the shown row at this index: the row click listeners and the list plug-ins hear it. */
    public void entryRowClick(int index) {
        if (index < 0 || index >= rows.size()) {
            return;
        }
        focusRow = index;
        ListSelectedRowCollection selection = new ListSelectedRowCollection();
        selection.addAll(selectedRows);
        ListRowClickEvent e = new ListRowClickEvent(this, row(index), selection);
        List<ListRowClickListener> listeners = new ArrayList<>(rowClickListeners);
        for (Object p : host.Session.plugins(view)) {
            if (p instanceof AbstractListPlugin && !listeners.contains(p)) {
                listeners.add((ListRowClickListener) p);
            }
        }
        listeners.forEach(l -> l.listRowClick(e));
    }

    public void addPackageDataListener(kd.bos.entity.datamodel.events.PackageDataListener listener) {
        packageListeners.add(listener);
    }

    public ListModel getListModel() {
        return new ListModel(getBillFormId(), rows);
    }

    public String getBillFormId() {
        return context.getBillFormId();
    }

    public void setBillFormId(String billFormId) {
        context.setBillFormId(billFormId);
    }

    public void setEntityId(String entityId) {
        context.setBillFormId(entityId);
    }

    /** Lists the rows of another entity (its entry, here the entity itself). */
    public void setEntryEntity(String entity) {
        context.setBillFormId(entity);
    }

    public void changeBillFormId(String billFormId) {
        context.setBillFormId(billFormId);
    }

    public String getEntityId() {
        return context.getBillFormId();
    }

    public BillListContext getContext() {
        return context;
    }

    public MainEntityType getEntityType() {
        return host.Meta.require(getBillFormId()).entityType();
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

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setFilter(QFilter filter) {
        queryFilterParameter.setFilter(filter);
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    /** The page the list shows next (the stand-in shows all rows on one page). */
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        columnsListeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public void addListRowDoubleClickListener(ListRowClickListener listener) {
        rowDoubleClickListeners.add(listener);
    }

    public void addListRowSelectAllListeners(ListRowSelectAllListener listener) {
        selectAllListeners.add(listener);
    }

    public void addClearSelectionListener(ClearSelectionListener listener) {
        clearListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    /** Preselects rows by primary key. */
    public void putSelectedRows(ListSelectedRowCollection rowsToSelect) {
        if (rowsToSelect != null) {
            selectedRows = new ListSelectedRowCollection();
            selectedRows.addAll(rowsToSelect);
        }
    }

    public void putSelectedRows(Object[] pks) {
        selectedRows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }

    /** Selects the shown rows at these indexes, as the user's ticks would. */
    public void select(int... indexes) {
        selectedRows = new ListSelectedRowCollection();
        for (int i : indexes) {
            selectedRows.add(row(i));
        }
        List<Integer> list = new ArrayList<>();
        for (int i : indexes) {
            list.add(i);
        }
        SelectRowsEvent e = new SelectRowsEvent(this, list);
        new ArrayList<>(selectRowsListeners).forEach(l -> l.selectRowsChange(e));
    }

    private ListSelectedRow row(int i) {
        ListSelectedRow row = new ListSelectedRow(rows.get(i).get("id"));
        row.setRowKey(i);
        if (rows.get(i).containsProperty("number")) {
            row.setNumber(rows.get(i).getString("number"));
        }
        if (rows.get(i).containsProperty("name")) {
            row.setName(rows.get(i).getString("name"));
        }
        return row;
    }

    /** Gives rows preselected by key their number and name, as the list knows them. */
    private void named(ListSelectedRowCollection selection) {
        host.Meta meta = host.Meta.require(getBillFormId());
        if (!meta.has("number") || !meta.has("name")) {
            return;
        }
        for (ListSelectedRow r : selection) {
            if (r.getNumber() == null) {
                DynamicObject o = host.Store.get().query(getBillFormId(), "number,name", new QFilter("id", "=", r.getPrimaryKeyValue()).toArray(), null, 1)
                        .stream().findFirst().orElse(null);
                if (o != null) {
                    r.setNumber(o.getString("number"));
                    r.setName(o.getString("name"));
                }
            }
        }
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
    }

    /** Takes the row of this primary key out of the selection. */
    public void restoreSelection(String rowId) {
        selectedRows.removeIf(r -> String.valueOf(r.getPrimaryKeyValue()).equals(rowId));
    }

    /**
     * A click on row i: single-select selects it alone, multi-select ticks or unticks it; then the row
     * click (or double-click) listeners and the list plug-ins hear it.
     */
    public void rowClick(int i, boolean doubleClick) {
        ListSelectedRow clicked = row(i);
        focusRow = i;
        boolean ticked = selectedRows.stream().anyMatch(r -> r.getPrimaryKeyValue().equals(clicked.getPrimaryKeyValue()));
        if (!multi) {
            selectedRows = new ListSelectedRowCollection();
            selectedRows.add(clicked);
        } else if (ticked && !doubleClick) {
            selectedRows.removeIf(r -> r.getPrimaryKeyValue().equals(clicked.getPrimaryKeyValue()));
        } else if (!ticked) {
            selectedRows.add(clicked);
        }
        ListSelectedRowCollection selection = new ListSelectedRowCollection();
        selection.addAll(selectedRows);
        named(selection);
        ListRowClickEvent e = new ListRowClickEvent(this, clicked, selection);
        List<ListRowClickListener> listeners = new ArrayList<>(doubleClick ? rowDoubleClickListeners : rowClickListeners);
        for (Object p : host.Session.plugins(view)) {
            if (p instanceof AbstractListPlugin && !listeners.contains(p)) {
                listeners.add((ListRowClickListener) p);
            }
        }
        for (ListRowClickListener l : listeners) {
            if (doubleClick) {
                l.listRowDoubleClick(e);
            } else {
                l.listRowClick(e);
            }
        }
    }

    /** The user ticks every shown row. */
    public void selectAll() {
        selectedRows = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            selectedRows.add(row(i));
        }
        ListRowSelectAllEvent e = new ListRowSelectAllEvent(this);
        new ArrayList<>(selectAllListeners).forEach(l -> l.listRowSelectAll(e));
    }

    /** The user clears the selection. */
    public void clearAll() {
        clearSelection();
        EventObject e = new EventObject(this);
        new ArrayList<>(clearListeners).forEach(l -> l.clearSelection(e));
    }

    /** A click on a hyperlink of a row: the row is selected, then the list plug-ins hear the click. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        selectedRows = new ListSelectedRowCollection();
        selectedRows.add(row(rowIndex));
        focusRow = rowIndex;
        // the list's hyperlink listeners get the clicked row too
        BillListHyperLinkClickEvent linkEvent = new BillListHyperLinkClickEvent(this, fieldName, rowIndex, row(rowIndex));
        new ArrayList<>(hyperListeners).forEach(l -> l.hyperLinkClick(linkEvent));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(this, fieldName, rowIndex, row(rowIndex)));
        for (Object p : host.Session.plugins(view)) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
    }

    /** Builds the filter (setFilter of each list plug-in and listener) and the columns, then queries the rows. */
    public void refresh() {
        String entity = getBillFormId();
        if (entity == null) {
            return;
        }
        if (clearSelection) {
            selectedRows = new ListSelectedRowCollection();
            clearSelection = false;
        }
        SetFilterEvent e = new SetFilterEvent(this, null);
        e.getQFilters().addAll(queryFilterParameter.getQFilters());
        e.getQFilters().addAll(filterParameter.getQFilters());
        e.setOrderBy(filterParameter.getOrderBy() != null ? filterParameter.getOrderBy() : orderBy);
        if (view.getFormShowParameter() instanceof ListShowParameter && "billlistap".equals(key)) {
            e.getQFilters().addAll(((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters());
        }
        // each request builds its filters anew: what a plug-in changes in them stays in this request
        e.getQFilters().replaceAll(f -> QFilter.fromSerializedString(f.toSerializedString()));
        List<IListColumn> listColumns = new ArrayList<>();
        // a list form may name the columns of its lists ("listcolumns"), else the listed entity's list columns
        String own = view instanceof kd.bos.mvc.form.FormView ? ((kd.bos.mvc.form.FormView) view).getMeta().map("listcolumns").get(key) : null;
        for (String c : (own != null ? own : host.Meta.require(entity).listColumns()).split(",")) {
            if (!c.trim().isEmpty()) {
                listColumns.add(new ListColumn(c.trim()));
            }
        }
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, listColumns);
        for (Object p : host.Session.plugins(view)) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
                ((AbstractListPlugin) p).beforeCreateListColumns(columnsArgs);
            }
        }
        setFilterListeners.forEach(l -> l.setFilter(e));
        columnsListeners.forEach(l -> l.createListColumns(columnsArgs));
        columns = new ArrayList<>();
        listColumns.stream().filter(c -> c.getVisible() != 0 && host.Meta.require(entity).has(c.getListFieldKey()))
                .map(IListColumn::getListFieldKey).distinct().forEach(columns::add);
        List<String> select = new ArrayList<>(columns);
        listColumns.stream().filter(c -> c.getVisible() == 0 && host.Meta.require(entity).has(c.getListFieldKey()))
                .forEach(c -> select.add(c.getListFieldKey()));
        kd.bos.form.events.BeforeCreateListDataProviderArgs providerArgs = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this);
        host.Session.plugins(view).stream().filter(p -> p instanceof AbstractListPlugin)
                .forEach(p -> ((AbstractListPlugin) p).beforeCreateListDataProvider(providerArgs));
        new ArrayList<>(providerListeners).forEach(l -> l.createListDataProvider(providerArgs));
        kd.bos.mvc.list.ListDataProvider provider = providerArgs.getListDataProvider() == null ? new kd.bos.mvc.list.ListDataProvider() : providerArgs.getListDataProvider();
        // the provider is told what the list queries, with its filters, and may add fields to it
        kd.bos.entity.list.QueryBuilder queryBuilder = new kd.bos.entity.list.QueryBuilder("id" + (select.isEmpty() ? "" : "," + String.join(",", select)),
                new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(entity));
        queryBuilder.setFilters(e.allFilters().toArray(new QFilter[0]));
        provider.setQueryBuilder(queryBuilder);
        List<kd.bos.entity.datamodel.ListField> fields = new ArrayList<>();
        listColumns.stream().filter(c -> c.getVisible() != 0).forEach(c -> {
            kd.bos.entity.datamodel.ListField f = new kd.bos.entity.datamodel.ListField(c.getListFieldKey());
            // the entity's field the column shows (a combo's items name its values)
            kd.bos.dataentity.metadata.IDataEntityProperty p = host.Meta.require(entity).entityType().getProperty(c.getListFieldKey());
            f.setSrcFieldProp(p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty ? (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p : null);
            shownFields.put(f, f.getSrcFieldProp());
            fields.add(f);
        });
        provider.setListFields(fields);
        // fields the provider adds to the list's own are queried too
        java.util.Set<String> queriedFields = new java.util.LinkedHashSet<>(java.util.Arrays.asList(queryBuilder.getSelectFields().split(",")));
        provider.getListFields().stream().filter(f -> host.Meta.require(entity).has(f.getFieldName())).forEach(f -> queriedFields.add(f.getFieldName()));
        rows = host.Store.get().query(entity, String.join(",", queriedFields), e.allFilters().toArray(new QFilter[0]), e.getOrderBy() == null ? "id" : e.getOrderBy(), -1);
        BeforePackageDataEvent pe = new BeforePackageDataEvent(new ListModel(entity), rows);
        for (Object p : host.Session.plugins(view)) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforePackageData(pe);
            }
        }
        provider.setQueriedRows(rows);
        // the list asks for its first page: all its rows, or the page size it was given
        rows = provider.getData(0, pageRow > 0 ? Math.max(pageRow, rows.size()) : Integer.MAX_VALUE);
        StringBuilder sb = new StringBuilder("list " + key + " " + columns + ": " + rows.size() + " rows");
        for (DynamicObject r : rows) {
            sb.append("\n  ").append(host.Runner.text(r)).append(packageRow(r, provider.getListFields()));
        }
        host.Client.record(view, sb.toString());
    }

    public void refreshData() {
        refresh();
    }

    /** The entity's field each column was given before the data provider saw it. */
    private final java.util.Map<kd.bos.entity.datamodel.ListField, Object> shownFields = new java.util.IdentityHashMap<>();

    /**
     * Packages the cells of a row: a value with a map item (of the column, else of a combo field the data
     * provider gave the column) shows its name (each part of a ",a,b," value),
     * then the plug-ins and listeners may change the text. Cells whose text differs from the value are shown.
     */
    private String packageRow(DynamicObject row, List<kd.bos.entity.datamodel.ListField> fields) {
        StringBuilder sb = new StringBuilder();
        for (kd.bos.entity.datamodel.ListField f : fields) {
            Object value = row.containsProperty(f.getKey()) ? row.get(f.getKey()) : null;
            Object text = value;
            // the column's own map items, else those of a combo field the data provider put in place of the entity's
            List<kd.bos.entity.ValueMapItem> items = !f.getValueMapItems().isEmpty() || !(f.getSrcFieldProp() instanceof kd.bos.entity.property.ComboProp)
                    || f.getSrcFieldProp() == shownFields.get(f)
                    ? f.getValueMapItems() : ((kd.bos.entity.property.ComboProp) f.getSrcFieldProp()).getComboItems();
            if (value != null && !items.isEmpty()) {
                List<String> names = new ArrayList<>();
                for (String part : value.toString().split(",")) {
                    items.stream().filter(i -> i.getValue().equals(part)).findFirst()
                            .ifPresent(i -> names.add(i.getName().getLocaleValue()));
                }
                text = String.join(",", names);
            }
            kd.bos.entity.datamodel.events.PackageDataEvent e = new kd.bos.entity.datamodel.events.PackageDataEvent(
                    new kd.bos.entity.list.column.ColumnDesc(f.getKey()), row, text);
            host.Session.plugins(view).stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> ((AbstractListPlugin) p).packageData(e));
            packageListeners.forEach(l -> l.packageData(e));
            if (!java.util.Objects.equals(e.getFormatValue(), value)) {
                sb.append(" [").append(f.getKey()).append(": ").append(e.getFormatValue()).append(']');
            }
        }
        return sb.toString();
    }
}
