/*
 * String checks that accept null, where text of only whitespace counts as empty, so isEmpty and
 * isBlank agree.
 */
package kd.epm.epbs.common.util;

public class StringUtils {
    /** Null, empty or blank. */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        // Exact, case-sensitive comparison in which two nulls are equal.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}
