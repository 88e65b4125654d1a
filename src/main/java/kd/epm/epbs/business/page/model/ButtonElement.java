/*
 * A captioned button; it edits no field, so the page adds nothing to its entity type and gives it
 * plain layout metadata.
 */
package kd.epm.epbs.business.page.model;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.Button;

/**
 * A button captioned with its name.
 */
public class ButtonElement extends Element {
    /**
     * Key comes first, caption second, the reverse of Element's constructor order.
     */
    public ButtonElement(String sign, String name) {
        super(name, sign, null);
    }

    @Override
    public FieldProp createProperty() {
        return null;
    }

    @Override
    protected Control createControl() {
        return new Button();
    }
}
