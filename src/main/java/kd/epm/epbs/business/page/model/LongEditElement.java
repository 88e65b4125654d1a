/*
 * A long-number box bound to a long field named by its sign, with the constructor's default set on
 * that field.
 */
package kd.epm.epbs.business.page.model;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * A long-number box.
 */
public class LongEditElement extends Element {
    private final Long defaultValue;

    public LongEditElement(String name, String sign, Long defaultValue) {
        super(name, sign, null);
        this.defaultValue = defaultValue;
    }

    @Override
    public FieldProp createProperty() {
        // Each call makes a fresh field, so the default is set anew every time.
        FieldProp p = new FieldProp(sign, "long");
        p.setDefValue(defaultValue);
        return p;
    }

    @Override
    protected Control createControl() {
        return new FieldEdit();
    }
}
