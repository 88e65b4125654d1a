/*
 * A number box bound to a decimal field named by its sign; the entity number is kept on the
 * element, but the field is built from the sign alone.
 */
package kd.epm.epbs.business.page.model;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * A number box.
 */
public class DecimalEditElement extends Element {
    public DecimalEditElement(String name, String sign, String entityNumber) {
        super(name, sign, entityNumber);
    }

    @Override
    public FieldProp createProperty() {
        return new FieldProp(sign, "decimal");
    }

    @Override
    protected Control createControl() {
        return new FieldEdit();
    }
}
