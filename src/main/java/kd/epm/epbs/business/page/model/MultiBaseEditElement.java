/*
 * A field of several base-data records of the named entity, shown in a base-data edit control and
 * bound to a mulbasedata field keyed by its sign.
 */
package kd.epm.epbs.business.page.model;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;

/**
 * A field holding several records of the entity named.
 */
public class MultiBaseEditElement extends Element {
    public MultiBaseEditElement(String name, String sign, String entityNumber) {
        super(name, sign, entityNumber);
    }

    @Override
    public FieldProp createProperty() {
        return new FieldProp(sign, "mulbasedata");
    }

    @Override
    protected Control createControl() {
        return new BasedataEdit();
    }
}
