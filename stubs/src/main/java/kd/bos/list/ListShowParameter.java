/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Opens the list (form bos_list) of a bill or base-data entity. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect = true;
    private boolean lookUp;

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

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }
}
