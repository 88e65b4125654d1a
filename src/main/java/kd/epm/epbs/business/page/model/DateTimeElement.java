/*
 * A date and time box bound to a datetime field named by its sign.
 */
package kd.epm.epbs.business.page.model;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * A date and time box.
 */
public class DateTimeElement extends Element {
    public DateTimeElement(String name, String sign, String format) {
        super(name, sign, null);
    }

    @Override
    public FieldProp createProperty() {
        // Being non-null, this field makes the page add it to its entity type and bind the
        // element's cached value to it.
        return new FieldProp(sign, "datetime");
    }

    @Override
    protected Control createControl() {
        return new FieldEdit();
    }
}
