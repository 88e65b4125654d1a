package kd.epm.epbs.business.permission.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Copies of records.
 */
public class DynamicObjectUtils {
    /**
     * Gives the record to the values the record from has, property by property (the properties both
     * types have, the id included; the rows of an entry are copied into new rows).
     */
    public static void copy(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty property : to.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (!from.containsProperty(name)) {
                continue;
            }
            Object value = from.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject newRow = rows.addNew();
                    copy(row, newRow);
                    newRow.set("id", 0L);
                }
            } else {
                to.set(name, value);
            }
        }
    }
}
