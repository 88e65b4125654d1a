package kd.epm.epbs.common.util;

import kd.bos.entity.MainEntityType;

/**
 * Copies of metadata, for a page that changes it for itself.
 */
public class MetaUtils {
    /** A copy of the entity type with its own fields. */
    public static Object clone(MainEntityType type) {
        try {
            return type.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
