package kd.epm.epbs.common.model.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.epbs.common.model.bean.ModelBean;


/**
 * One EpbsModelCache per model id, kept for this process.
 */
public class EpbsModelCacheHelper {
    private static final Map<Long, EpbsModelCache> CACHES = new ConcurrentHashMap<>();

    public static EpbsModelCache get(long modelId) {
        return CACHES.computeIfAbsent(modelId, EpbsModelCache::new);
    }

    /** The model; for no model (id 0, or an id with no record) an empty bean: no number, no app. */
    public static ModelBean getModel(long modelId) {
        ModelBean model = get(modelId).getModel();
        return model == null ? new ModelBean(modelId, null, null, null, null, 0L) : model;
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
