/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Null, or a value whose text is blank. */
    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The characters from start up to end (cut to the text); null stays null. */
    public static String substring(String s, int start, int end) {
        if (s == null) {
            return null;
        }
        int e = Math.min(end, s.length());
        int b = Math.max(0, Math.min(start, e));
        return s.substring(b, e);
    }
}
