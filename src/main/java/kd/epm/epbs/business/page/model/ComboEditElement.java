/*
 * A drop-down whose field is a combo property built from the caption and value of each given item.
 */
package kd.epm.epbs.business.page.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * A drop-down list of the items given.
 */
public class ComboEditElement extends Element {
    private final List<ComboItem> items;

    public ComboEditElement(String sign, String name, List<ComboItem> items) {
        super(name, sign, null);
        // A null list becomes empty so createProperty can always loop; a given list is kept as is,
        // so later changes to it show in later fields.
        this.items = items == null ? new ArrayList<>() : items;
    }

    @Override
    public FieldProp createProperty() {
        ComboProp p = new ComboProp(sign);
        for (ComboItem item : items) {
            // Each call builds a new property, adding the items in list order.
            p.getComboItems().add(new ValueMapItem(null, item.getValue(), item.getCaption()));
        }
        return p;
    }

    @Override
    protected Control createControl() {
        return new ComboEdit();
    }
}
