/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class ObjectUtils {
    /** Null, an empty text, collection, map or array. */
    public static boolean isEmpty(Object o) {
        return o == null || o instanceof CharSequence && ((CharSequence) o).length() == 0
                || o instanceof Collection && ((Collection<?>) o).isEmpty() || o instanceof Map && ((Map<?, ?>) o).isEmpty()
                || o instanceof Object[] && ((Object[]) o).length == 0;
    }

    public static boolean nullSafeEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
