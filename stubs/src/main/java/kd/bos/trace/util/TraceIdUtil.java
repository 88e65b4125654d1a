/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.trace.util;

/** Trace ids as the text they are shown by. */
public class TraceIdUtil {
    public static String idToHex(long id) {
        return Long.toHexString(id);
    }
}
