package kd.epm.epbs.common.model.cache;

/**
 * The enum caches of the models (read from the store when asked for).
 */
public class EpbsEnumCacheHelper {
    public static EpbsEnumCache get(long modelId, long enumId) {
        return new EpbsEnumCache(enumId);
    }
}
