package kd.epm.epbs.common.model.cache;

/**
 * The member caches of the models' dimensions (read from the store when asked for).
 */
public class EpbsMemberCacheHelper {
    public static EpbsMemberCache get(long modelId, long dimensionId) {
        return new EpbsMemberCache(modelId, dimensionId);
    }

    /** Drops what is kept of a dimension's members (nothing is kept between reads). */
    public static void invalidate(long modelId, Long dimensionId) {
        EpbsModelCacheHelper.invalidateModelKeyById(modelId);
    }
}
