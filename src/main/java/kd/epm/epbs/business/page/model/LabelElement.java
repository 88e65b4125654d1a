/*
 * A label showing its caption; it edits no field, so it gets plain layout metadata and no value
 * binding.
 */
package kd.epm.epbs.business.page.model;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;

/**
 * A label showing its name.
 */
public class LabelElement extends Element {
    /**
     * Takes the key first, then the caption.
     */
    public LabelElement(String sign, String name) {
        super(name, sign, null);
    }

    @Override
    public FieldProp createProperty() {
        return null;
    }

    @Override
    protected Control createControl() {
        return new Label();
    }
}
