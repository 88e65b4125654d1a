package kd.epm.epbs.common.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    /** The items of src that are not in tar, in src's order (src itself is left as it is). */
    public static <T> Collection<T> removeAll(Collection<T> src, Collection<T> tar) {
        java.util.List<T> rest = new java.util.ArrayList<>(src);
        rest.removeAll(tar);
        return rest;
    }
}
