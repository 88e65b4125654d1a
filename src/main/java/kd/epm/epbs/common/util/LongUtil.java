package kd.epm.epbs.common.util;

/**
 * Longs from whatever a parameter, cache or field holds; 0 stands for no value, never null.
 */
public class LongUtil {
    public static long toLong(Object value) {
        return IDUtils.toLong(value);
    }

    /** Whether the text is a whole number a long holds. */
    public static boolean isvalidLong(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        try {
            Long.parseLong(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
