/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** The edit control of a field. */
public class FieldEdit extends Control {
    public String getFieldKey() {
        return key;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        host.Client.record(view, "caption " + key + ": " + caption);
    }

    public void setMustInput(boolean mustInput) {
        host.Client.record(view, (mustInput ? "must input " : "may be empty ") + key);
    }

    /** Shows or hides the field (or the column of this key in its grid). */
    public void setVisible(String fieldKey, boolean visible) {
        view.setVisible(visible, fieldKey);
    }
}
