/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** An entry entity: a collection of rows of its own type, kept in a child table keyed by fid and fentryid. */
public class EntryProp extends DynamicProperty {
    private DynamicObjectType itemType;

    public EntryProp() {
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public Object getDefaultValue() {
        return rows();
    }

    /** No rows: those of a field of several base-data records are a collection of that kind. */
    private DynamicObjectCollection rows() {
        return itemType.getProperty("fbasedataid") != null ? new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(itemType, null)
                : new DynamicObjectCollection(itemType, null);
    }

    /** Ids given to a field of several base-data records (an array, a collection or "1,2") become its rows; null clears it. */
    @Override
    public Object convert(Object value) {
        if (value == null && itemType.getProperty("fbasedataid") != null) {
            return rows();
        }
        if (value instanceof DynamicObjectCollection || itemType.getProperty("fbasedataid") == null || value == null) {
            return value;
        }
        java.util.List<Object> ids = new java.util.ArrayList<>();
        if (value instanceof Object[]) {
            ids.addAll(java.util.Arrays.asList((Object[]) value));
        } else if (value instanceof java.util.Collection) {
            ids.addAll((java.util.Collection<?>) value);
        } else {
            ids.addAll(java.util.Arrays.asList(value.toString().split(",")));
        }
        DynamicObjectCollection rows = rows();
        for (Object id : ids) {
            if (!id.toString().trim().isEmpty()) {
                rows.addNew().set("fbasedataid", id);
            }
        }
        return rows;
    }
}
