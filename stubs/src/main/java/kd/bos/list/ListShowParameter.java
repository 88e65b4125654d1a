/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;

/** Opens the list (form bos_list) of a bill or base-data entity. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect = true;
    private boolean lookUp;
    private boolean showTitle;
    private boolean showUsed = true;
    private boolean showApproved = true;
    private boolean isolationOrg;
    private int f7Style;
    private boolean mustInput;
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private final ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
    private final FilterParameter listFilterParameter = new FilterParameter();

    public int getF7Style() {
        return f7Style;
    }

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setSelectedRows(Object[] pks) {
        listSelectedRowCollection.clear();
        for (Object pk : pks) {
            listSelectedRowCollection.add(new ListSelectedRow(pk));
        }
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    /**
     * In this stub showUsed, showApproved, mustInput, showFilter and showQuickFilter are only
     * stored, with no getters, whereas on the platform the opened list applies them.
     */
    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    /**
     * With no setter in this stub, this stays false, unlike the platform's class, which lets
     * callers set it.
     */
    public boolean isIsolationOrg() {
        return isolationOrg;
    }

    public FilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** How the list shows as a selector (0: a plain list). */
    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    /** Whether the selector requires a pick before it returns. */
    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Whether the list shows its filter panel. */
    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    /** Whether the list shows its quick filter. */
    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }
}
