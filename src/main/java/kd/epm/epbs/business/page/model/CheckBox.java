/*
 * A check box bound to a boolean field named by its sign; having a field, it gets field layout
 * metadata and its cached value bound to the page model.
 */
package kd.epm.epbs.business.page.model;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * A check box.
 */
public class CheckBox extends Element {
    public CheckBox(String name, String sign) {
        super(name, sign, null);
    }

    @Override
    public FieldProp createProperty() {
        return new FieldProp(sign, "boolean");
    }

    @Override
    protected Control createControl() {
        return new FieldEdit();
    }
}
