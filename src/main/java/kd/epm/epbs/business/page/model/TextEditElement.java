/*
 * Describes a text box on a generated page. It supplies a field property built from the inherited
 * sign and the type "text", and a FieldEdit control. Its FieldAp layout carries the caption
 * direction, caption width and text alignment, but only those that were set.
 */
package kd.epm.epbs.business.page.model;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * A text box.
 */
public class TextEditElement extends Element {
    /**
     * Only stored and read back here; building the property, control or layout does not use it.
     */
    private String number;
    private String labelDirection;
    private kd.bos.dataentity.entity.LocaleString labelWidth;
    private String textAlign;

    public TextEditElement(String name, String sign, String entityNumber) {
        super(name, sign, entityNumber);
    }

    /** The number of what the box stands for (e.g. a dimension whose members it shows). */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** Where the caption is: "h" beside the box, "v" above it. */
    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    public void setLabelWidth(kd.bos.dataentity.entity.LocaleString labelWidth) {
        this.labelWidth = labelWidth;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    @Override
    protected kd.bos.metadata.form.ControlAp newControlAp() {
        kd.bos.metadata.form.control.FieldAp ap = new kd.bos.metadata.form.control.FieldAp();
        // Each layout value is copied only when non-null, so an unset one leaves FieldAp's own
        // default in place.
        if (labelDirection != null) {
            ap.setLabelDirection(labelDirection);
        }
        if (labelWidth != null) {
            ap.setLabelWidth(labelWidth);
        }
        if (textAlign != null) {
            ap.setTextAlign(textAlign);
        }
        return ap;
    }

    @Override
    public FieldProp createProperty() {
        // The property is built from the element's inherited sign and the literal type "text".
        return new FieldProp(sign, "text");
    }

    @Override
    protected Control createControl() {
        return new FieldEdit();
    }
}
