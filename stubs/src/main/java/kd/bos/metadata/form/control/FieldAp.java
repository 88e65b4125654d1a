/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {
    private boolean quickAddNew;
    private boolean fireUpdEvt;
    private String fieldTextAlign;
    private String labelDirection;

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        this.fieldTextAlign = fieldTextAlign;
    }

    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    private String fieldBackColor;
    private kd.bos.dataentity.entity.LocaleString labelWidth;

    public void setFieldBackColor(String fieldBackColor) {
        this.fieldBackColor = fieldBackColor;
    }

    public String getFieldBackColor() {
        return fieldBackColor;
    }

    public void setLabelWidth(kd.bos.dataentity.entity.LocaleString labelWidth) {
        this.labelWidth = labelWidth;
    }
}
