package kd.epm.epbs.business.page.model;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;

/**
 * A base-data field of the entity named.
 */
public class BaseEditElement extends Element {
    private String number;

    public BaseEditElement(String name, String sign, String entityNumber) {
        super(name, sign, entityNumber);
    }

    /** The number of what the field stands for (e.g. a dimension whose members it holds). */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public FieldProp createProperty() {
        return new BasedataProp(sign, entityNumber);
    }

    @Override
    protected Control createControl() {
        return new BasedataEdit();
    }
}
