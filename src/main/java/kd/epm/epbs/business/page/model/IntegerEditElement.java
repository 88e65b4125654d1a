/*
 * A whole-number box bound to an integer field named by its sign, whose default comes from the
 * constructor.
 */
package kd.epm.epbs.business.page.model;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * A whole-number box.
 */
public class IntegerEditElement extends Element {
    private final Integer defaultValue;

    public IntegerEditElement(String name, String sign, Integer defaultValue) {
        super(name, sign, null);
        this.defaultValue = defaultValue;
    }

    @Override
    public FieldProp createProperty() {
        FieldProp p = new FieldProp(sign, "integer");
        // A null default is passed through as is; the page adds this field only once per sign,
        // skipping it when the key is already there.
        p.setDefValue(defaultValue);
        return p;
    }

    @Override
    protected Control createControl() {
        return new FieldEdit();
    }
}
