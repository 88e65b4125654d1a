/* Stand-in (not the apps' code): plays the maintenance service that each app of the suite holds; its upgrade marks the records done and logs them, and runs no upgrade script. */
package kd.epm.epbs.business.mservice;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.bean.EpbsAppContext;
import kd.epm.epbs.common.cache.LocalCache;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.StringUtils;

/**
 * The maintenance service of one app: its caches, the versions of the jars it runs on and its upgrades.
 */
public class AppBizService {
    private static final Pattern JAR_VERSION = Pattern.compile("-(\\d[\\w.\\-]*)\\.jar$");

    private final AppTypeEnum appType;

    AppBizService(AppTypeEnum appType) {
        this.appType = appType;
    }

    /**
     * "query" gives the value under the key, "clear" removes it, "clearappcache" empties the cache. The
     * cache type "common" is the suite's shared cache.
     */
    public EpbsOperationResult clearCache(String opKey, String cacheType, String cacheKey) {
        if (appType == null) {
            return noApp();
        }
        if (!"common".equals(cacheType)) {
            return fail(String.format(ResManager.loadKDString("缓存类型“%s”不存在。", "AppBizService_1", "epm-epbs-business"), cacheType));
        }
        LocalCache cache = GlobalCacheServiceHelper.getCommonCache();
        if ("clearappcache".equals(opKey)) {
            cache.invalidateAll();
            return new EpbsOperationResult(true, ResManager.loadKDString("清除成功。", "AppBizService_2", "epm-epbs-business"), null);
        }
        String value = StringUtils.isEmpty(cacheKey) ? null : cache.getIfPresent(cacheKey);
        if (value == null) {
            return fail(String.format(ResManager.loadKDString("缓存“%s”不存在。", "AppBizService_3", "epm-epbs-business"), cacheKey));
        }
        if ("clear".equals(opKey)) {
            cache.invalidateByKey(cacheKey);
            return new EpbsOperationResult(true, ResManager.loadKDString("清除成功。", "AppBizService_2", "epm-epbs-business"), value);
        }
        return new EpbsOperationResult(true, null, value);
    }

    /** The version of the first jar this app runs on whose name holds the key. */
    public EpbsOperationResult queryJarVersion(String appNum, String jarKey) {
        if (appType == null) {
            return noApp();
        }
        try {
            Enumeration<URL> manifests = AppBizService.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (manifests.hasMoreElements()) {
                String path = manifests.nextElement().getPath();
                int bang = path.indexOf("!/");
                String name = bang < 0 ? "" : path.substring(path.lastIndexOf('/', bang) + 1, bang);
                Matcher m = JAR_VERSION.matcher(name);
                if (name.contains(jarKey) && m.find()) {
                    return new EpbsOperationResult(true, null, m.group(1));
                }
            }
        } catch (IOException e) {
            return fail(e.getMessage());
        }
        return fail(String.format(ResManager.loadKDString("应用“%1$s”中没有“%2$s”的jar包。", "AppBizService_4", "epm-epbs-business"), appNum, jarKey));
    }

    /** Runs these upgrade records: each is marked done and the run is written to epbs_upgrade_log. */
    public EpbsOperationResult upgrade(EpbsAppContext<List<Long>> context) {
        if (appType == null) {
            return noApp();
        }
        Date now = new Date();
        for (DynamicObject record : BusinessDataServiceHelper.load("epbs_upgrade_record", "id,number,appnum,status,executetime",
                new QFilter("id", "in", context.getData()).toArray())) {
            record.set("status", "1");
            record.set("executetime", now);
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("epbs_upgrade_log");
            log.set("record", record.getPkValue());
            log.set("number", record.getString("number"));
            log.set("appnum", appType.getAppNum());
            log.set("executetime", now);
            log.set("user", RequestContext.get().getCurrUserId());
            log.set("result", ResManager.loadKDString("升级成功。", "AppBizService_5", "epm-epbs-business"));
            SaveServiceHelper.save(new DynamicObject[]{record, log});
        }
        return new EpbsOperationResult(true, null, context.getData());
    }

    private static EpbsOperationResult noApp() {
        return fail(ResManager.loadKDString("应用不存在。", "AppBizService_0", "epm-epbs-business"));
    }

    private static EpbsOperationResult fail(String msg) {
        return new EpbsOperationResult(false, msg, null);
    }
}
