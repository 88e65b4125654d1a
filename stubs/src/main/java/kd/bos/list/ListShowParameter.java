/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;

/** Opens the list (form bos_list) of a bill or base-data entity. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect = true;
    private boolean lookUp;
    private boolean showTitle;
    private final FilterParameter listFilterParameter = new FilterParameter();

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
