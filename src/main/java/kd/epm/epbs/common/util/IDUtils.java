package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Ids as longs, from whatever a parameter, cache or field holds; 0 stands for no id.
 */
public class IDUtils {
    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            // "null" and other text that names no id
            return 0L;
        }
    }

    public static boolean isEmptyLong(long id) {
        return id == 0L;
    }

    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    /** The id as text; null for no value. */
    public static String toString(Object id) {
        if (id instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) id).getPkValue());
        }
        return id == null ? null : id.toString();
    }

    /** The id of a value, a base-data record giving its key; 0 for no value (never null). */
    public static Long toLong2(Object value) {
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        return toLong(value);
    }
}
