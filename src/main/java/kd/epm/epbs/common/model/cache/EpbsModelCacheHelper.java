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

    /** A cache of its own, not shared, for a page that builds or changes the model. */
    public static EpbsModelCache getCacheClearThreadOnlyForBuildModel(long modelId) {
        return new EpbsModelCache(modelId);
    }

    /** Drops what is kept of the model, so the next use reads it again. */
    public static void invalidateModelKeyById(Long modelId) {
        CACHES.remove(modelId);
    }
}
