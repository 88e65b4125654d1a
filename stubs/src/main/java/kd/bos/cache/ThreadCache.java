/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Values kept for one request, which serves one page: each page's request starts with an empty cache. */
public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> loader) {
        Map<String, Object> map = VALUES.get();
        if (!map.containsKey(key)) {
            T v = loader.get();
            if (v == null) {
                return null;
            }
            map.put(key, v);
        }
        return (T) map.get(key);
    }

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }

    public static void clear() {
        VALUES.get().clear();
    }
}
