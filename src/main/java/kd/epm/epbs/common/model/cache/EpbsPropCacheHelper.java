package kd.epm.epbs.common.model.cache;

/**
 * The property caches of the models' dimensions (read from the store when asked for).
 */
public class EpbsPropCacheHelper {
    public static EpbsPropCache get(long modelId, long dimensionId) {
        return new EpbsPropCache(modelId, dimensionId);
    }

    /** Drops what is kept of a dimension's properties (nothing is kept between reads). */
    public static void invalidate(Long dimensionId) {
        // every read goes to the store
    }

    /** The property cache of the request (the same reads). */
    public static EpbsPropCache getThreadCache(Long modelId, Long dimensionId) {
        return get(modelId, dimensionId);
    }
}
