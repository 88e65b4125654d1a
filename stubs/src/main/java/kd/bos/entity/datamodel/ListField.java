/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/** A field a list shows; values with a map item show the item's name. */
public class ListField {
    private final String key;
    private final List<ValueMapItem> valueMapItems = new ArrayList<>();

    public ListField(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<ValueMapItem> getValueMapItems() {
        return valueMapItems;
    }
}
