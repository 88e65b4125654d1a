package kd.epm.epbs.common.model.cache;

/**
 * The dimension types, read when asked for (they are the same for every model).
 */
public class DimTypeCacheHelper {
    public static DimTypeCache get() {
        return new DimTypeCache();
    }
}
