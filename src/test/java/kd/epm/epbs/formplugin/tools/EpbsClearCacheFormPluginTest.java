/*
 * Drives epbs_clearcache. A key put into the common cache is queried and cleared. Debug flags are
 * saved and read back on reopening. The clear-all button is checked against the current user's
 * permission item, and GlobalCacheServiceHelper reads the cache directly to confirm each effect.
 */
package kd.epm.epbs.formplugin.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.HostTry;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;

class EpbsClearCacheFormPluginTest extends HostTry {
    private static final String OPEN = "open epbs_clearcache appId=epbs parentFormId=epbs_apphome";

    @Test
    void queriesAndClearsAKeyOfTheCommonCache() {
        // The key is put before opening, so the query can find it.
        GlobalCacheServiceHelper.getCommonCache().put("k1", "v1");
        run(OPEN, "set appnum epbs", "set cachetype common", "set cachekey k1");
        assertTrue(run("click query", "show").contains("cachevalue = v1"));
        assertEquals("[epbs_clearcache] success: 清除成功。", run("click clear"));
        // Clear removes the key from the shared cache itself, not only from the page.
        assertNull(GlobalCacheServiceHelper.getCommonCache().getIfPresent("k1"));
        assertEquals("[epbs_clearcache] tip: 缓存“k1”不存在。", run("click query"));
        assertEquals("[epbs_clearcache] tip: 缓存类型“x”不存在。", run("set cachetype x", "click query"));
    }

    @Test
    void debugFlagsAreSavedAndReadBack() {
        run(OPEN, "set isdebug_1 true", "set isdebug_8 true");
        assertEquals("[epbs_clearcache] success: 保存成功。", run("click debug_btnsave"));
        String reopened = run(OPEN, "show");
        // Only the ticked flags read true; isdebug_2, left unticked, stays false.
        assertTrue(reopened.contains("isdebug_1 = true") && reopened.contains("isdebug_8 = true") && reopened.contains("isdebug_2 = false"));
    }

    @Test
    void guardedButtonNeedsTheGrantedPermissionItem() {
        GlobalCacheServiceHelper.getCommonCache().put("k2", "v2");
        run(OPEN, "set appnum epbs", "set cachetype common");
        // User 2 lacks the permission item, so the click ends in an exception and the key stays in
        // the cache.
        assertEquals("[epbs_clearcache] exception: 无“缓存清理”的“清除全部缓存”权限，请联系管理员。", run("user 2", "click clearappcache"));
        assertEquals("v2", GlobalCacheServiceHelper.getCommonCache().getIfPresent("k2"));
        // User 1 holds the item and the same click clears the key.
        assertEquals("[epbs_clearcache] success: 清除成功。", run("user 1", "click clearappcache"));
        assertNull(GlobalCacheServiceHelper.getCommonCache().getIfPresent("k2"));
    }
}
