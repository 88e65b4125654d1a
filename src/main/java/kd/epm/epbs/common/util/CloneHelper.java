package kd.epm.epbs.common.util;

import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/**
 * Copies of records: every value and entry row, so that a change of the copy leaves the source as it is.
 */
public class CloneHelper {
    /**
     * Copies each record (a null array gives null); the consumer then gets each source with its copy,
     * e.g. to give the copy a new id.
     */
    public static DynamicObject[] clone(DynamicObject[] src, BiConsumer<DynamicObject, DynamicObject> afterCopy) {
        if (src == null) {
            return null;
        }
        DynamicObject[] copies = new DynamicObject[src.length];
        for (int i = 0; i < src.length; i++) {
            copies[i] = copy(src[i]);
            if (afterCopy != null) {
                afterCopy.accept(src[i], copies[i]);
            }
        }
        return copies;
    }

    private static DynamicObject copy(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : source.getDynamicObjectCollection(p.getName())) {
                    DynamicObject rowCopy = copy(row);
                    rowCopy.set("id", 0L);
                    rowCopy.setParent(copy);
                    rows.add(rowCopy);
                }
            } else {
                Object value = source.get(p.getName());
                copy.set(p.getName(), value instanceof LocaleString ? LocaleString.fromMap((LocaleString) value) : value);
            }
        }
        return copy;
    }
}
