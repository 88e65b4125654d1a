package kd.epm.epbs.common.cache.helper;

import kd.epm.epbs.common.cache.LocalCache;

/**
 * Caches shared by every page of the suite.
 */
public class GlobalCacheServiceHelper {
    private static final LocalCache COMMON = new LocalCache();

    public static LocalCache getCommonCache() {
        return COMMON;
    }
}
