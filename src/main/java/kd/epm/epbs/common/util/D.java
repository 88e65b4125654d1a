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
}
