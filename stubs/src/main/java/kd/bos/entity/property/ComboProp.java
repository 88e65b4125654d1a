/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private List<ValueMapItem> comboItems = new ArrayList<>();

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

    /** A copy with a list of items of its own. */
    @Override
    public ComboProp clone() {
        ComboProp copy = (ComboProp) super.clone();
        copy.comboItems = new ArrayList<>(comboItems);
        return copy;
    }
}
