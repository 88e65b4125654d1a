package kd.epm.epbs.common.model.cache;

/**
 * The enum caches of the models (read from the store when asked for).
 */
public class EpbsEnumCacheHelper {
    public static EpbsEnumCache get(long modelId, long enumId) {
        return new EpbsEnumCache(enumId);
    }

    /** Drops what is kept of an enum and its values (nothing is kept between reads). */
    public static void invalidate(long enumId) {
        // every read goes to the store
    }
}
