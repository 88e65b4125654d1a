package kd.epm.epbs.common.util;

/**
 * Longs from whatever a parameter, cache or field holds; 0 stands for no value, never null.
 */
public class LongUtil {
    public static long toLong(Object value) {
        return IDUtils.toLong(value);
    }
}
