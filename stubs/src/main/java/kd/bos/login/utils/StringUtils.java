/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.login.utils;

/** Text checks. */
public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
