/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** The edit control of a field. */
public class FieldEdit extends Control {
    public String getFieldKey() {
        return key;
    }
}
