/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;

/** The layout of a field added to a page at run time. */
public class EntryFieldAp extends FieldAp {
    private LocaleString name;
    private Field<?> field;

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    public Field<?> getField() {
        return field;
    }

    public void setDisplayFormatString(String format) {
    }

    public void setShowTitle(boolean showTitle) {
    }
}
