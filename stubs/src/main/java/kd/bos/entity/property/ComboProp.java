/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private List<ValueMapItem> comboItems = new ArrayList<>();
    /** A combo of several values, held as ",a,b,". */
    private boolean multi;

    public ComboProp() {
        this.kind = "combo";
    }

    public ComboProp(String name) {
        super(name, "combo");
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    /** Values of a combo of several ("a,b" or ",a,b,") are held wrapped in commas: ",a,b,". */
    @Override
    public Object convert(Object v) {
        Object value = super.convert(v);
        if (!multi || value == null || value.toString().replace(",", "").trim().isEmpty()) {
            return value;
        }
        return "," + String.join(",", java.util.Arrays.stream(value.toString().split(",")).map(String::trim)
                .filter(a -> !a.isEmpty()).toArray(String[]::new)) + ",";
    }

    /** A copy with a list of items of its own. */
    @Override
    public ComboProp clone() {
        ComboProp copy = (ComboProp) super.clone();
        copy.comboItems = new ArrayList<>(comboItems);
        return copy;
    }
}
