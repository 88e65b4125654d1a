package kd.epm.epbs.common.model.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One EpbsModelCache per model id, kept for this process.
 */
public class EpbsModelCacheHelper {
    private static final Map<Long, EpbsModelCache> CACHES = new ConcurrentHashMap<>();

    public static EpbsModelCache get(long modelId) {
        return CACHES.computeIfAbsent(modelId, EpbsModelCache::new);
    }

    /** Drops what is kept of the model, so the next use reads it again. */
    public static void invalidateModelKeyById(Long modelId) {
        CACHES.remove(modelId);
    }
}
