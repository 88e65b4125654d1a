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

    private String listFieldKey;
    private String fieldName;
    private kd.bos.dataentity.metadata.dynamicobject.DynamicProperty fieldProp;

    public String getListFieldKey() {
        return listFieldKey == null ? key : listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    /** The field queried (a dotted path for a field of a referenced record). */
    public String getFieldName() {
        return fieldName == null ? key : fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getFieldProp() {
        return fieldProp;
    }

    public void setFieldProp(kd.bos.dataentity.metadata.dynamicobject.DynamicProperty fieldProp) {
        this.fieldProp = fieldProp;
    }

    private kd.bos.dataentity.metadata.dynamicobject.DynamicProperty srcFieldProp;

    /** The entity's field the column shows (its combo items give the shown names). */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public void setSrcFieldProp(kd.bos.dataentity.metadata.dynamicobject.DynamicProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }
}
