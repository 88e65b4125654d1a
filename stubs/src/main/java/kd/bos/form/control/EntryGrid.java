/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.BindingContext;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;

/** The grid of an entry entity: its rows are the model's entry rows; the user selects and clicks rows. */
public class EntryGrid extends AbstractGrid {
    private String entryKey;
    private int[] selectRows = new int[0];
    private int pageIndex = 1;
    private boolean splitPage;
    private final List<Control> items = new ArrayList<>();
    private final List<HyperLinkClickListener> linkListeners = new ArrayList<>();
    private final List<CellClickListener> cellListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectListeners = new ArrayList<>();
    private final Map<String, Object> customProperties = new java.util.HashMap<>();

    public String getEntryKey() {
        return entryKey == null ? key : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public List<Control> getItems() {
        return items;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    /** Selects the rows (each once, as the browser holds a selection). */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = Arrays.stream(rows).distinct().toArray();
        entryState.setSelectedRows(selectRows);
        entryState.setFocusRow(focusRow);
        if (view != null && getModel() != null && focusRow >= 0) {
            getModel().setEntryCurrentRowIndex(getEntryKey(), focusRow);
        }
    }

    /** The page clicks a row: it becomes the current row and the row click listeners hear it. */
    public void entryRowClick(int row) {
        if (view != null && getModel() != null && row >= 0) {
            getModel().setEntryCurrentRowIndex(getEntryKey(), row);
        }
        entryState.setFocusRow(row);
        RowClickEvent e = new RowClickEvent(this, row);
        new ArrayList<>(rowListeners).forEach(l -> l.entryRowClick(e));
    }

    /** The grid's own settings sent with its metadata (e.g. "ismul": whether rows may be ticked together). */
    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    public void clearEntryState() {
        selectRows = new int[0];
        entryState.setSelectedRows(selectRows);
        entryState.setFocusRow(-1);
    }

    /** Puts the cursor in a cell. */
    public void focusCell(int row, String fieldKey) {
        entryState.setFocusRow(row);
        host.Client.record(view, "focus " + key + " row " + row + " " + fieldKey);
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        host.Client.record(view, "column " + key + "." + fieldKey + " " + property + ": " + value);
    }

    /** Hides these items of an operation column on one row. */
    public void hideOperateItems(String opColumnKey, int row, java.util.List<String> itemKeys) {
        host.Client.record(view, "row " + row + " of " + key + " hides " + opColumnKey + " items " + itemKeys);
    }

    /** Rows a page of the grid shows (default 20). */
    public int getPageRow() {
        return entryState.getPageRows() > 0 ? entryState.getPageRows() : 20;
    }

    /** Loads the rows of a page into the entry; a grid that pages its rows itself says so here. */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return false;
    }

    /** The grid's pager moves to this page. */
    protected void firePagerClick(int pageIndex, int pageRows) {
        host.Client.record(view, "pager " + key + ": page " + pageIndex + " of " + pageRows + " rows");
    }

    /** Sends the grid's rows. */
    public void bindData(BindingContext ctx) {
        view.updateView(getEntryKey());
    }

    /** The user moves the grid to another page. */
    public void page(int pageIndex) {
        entryState.setCurrentPageIndex(pageIndex);
        if (onFetchPageData(pageIndex, getPageRow())) {
            bindData(null);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        linkListeners.add(l);
    }

    public void addCellClickListener(CellClickListener l) {
        cellListeners.add(l);
    }

    public void addRowClickListener(RowClickEventListener l) {
        rowListeners.add(l);
    }

    public void addSelectRowsListener(SelectRowsEventListener l) {
        selectListeners.add(l);
    }

    /** The edits of the entry's fields, in the order of the metadata. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        IDataEntityProperty entry = getModel().getDataEntityType().getProperty(getEntryKey());
        for (IDataEntityProperty p : ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperties()) {
            if ("id".equals(p.getName()) || "seq".equals(p.getName())) {
                continue;
            }
            FieldEdit edit = p instanceof BasedataProp ? new BasedataEdit() : new FieldEdit();
            edit.setKey(p.getName());
            edit.setView(view);
            edits.add(edit);
        }
        return edits;
    }

    /** Shows the rows of a page of the entry (all rows: the stand-in does not page). */
    protected void bindPageData(BindingContext bctx) {
    }

    public void setFilterStatus(List<Map<String, Object>> entryFilterArgs) {
    }

    /** The page binds the grid to its rows. */
    public void bind() {
        bindPageData(new BindingContext(getModel().getDataEntity()));
    }

    /** The user selects rows (ticks them): the row click and selection listeners hear it. */
    public void userSelect(int... rows) {
        int row = rows.length == 0 ? -1 : rows[rows.length - 1];
        selectRows(rows, row);
        RowClickEvent e = new RowClickEvent(this, row);
        new ArrayList<>(rowListeners).forEach(l -> l.entryRowClick(e));
        List<Integer> list = new ArrayList<>();
        Arrays.stream(rows).forEach(list::add);
        SelectRowsEvent se = new SelectRowsEvent(this, list);
        new ArrayList<>(selectListeners).forEach(l -> l.selectRowsChange(se));
    }

    /** The user clicks the hyperlink of a cell. */
    public void hyperLinkClick(String fieldName, int row) {
        selectRows(new int[]{row}, row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        new ArrayList<>(linkListeners).forEach(l -> l.hyperLinkClick(e));
    }

    /** The rows the grid shows (all rows: the stand-in does not page). */
    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryRowCount(getEntryKey()));
    }

    public DynamicObject row(int i) {
        return getModel().getEntryEntity(getEntryKey()).get(i);
    }
}
