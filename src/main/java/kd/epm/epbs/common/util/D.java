package kd.epm.epbs.common.util;

/**
 * Lenient number conversions of field values.
 */
public class D {
    /** An int of a value: true is 1, false, null and blank are 0. */
    public static int i(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0;
        }
        return Integer.parseInt(value.toString().trim());
    }

    /** A Long of a value: a number, or a text of one; null and blank are 0. */
    public static Long l(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return Long.parseLong(value.toString().trim());
    }

    /** A boolean of a value: true, "true" (any case) and "1" are true; anything else is false. */
    public static boolean x(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }
}
