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
    private final ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
    private final FilterParameter listFilterParameter = new FilterParameter();

    private int f7Style;

    /** How a selector list shows (0 a plain list). */
    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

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

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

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

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }
}
