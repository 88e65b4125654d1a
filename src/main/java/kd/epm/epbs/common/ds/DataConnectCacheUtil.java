package kd.epm.epbs.common.ds;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;

/**
 * The connection address of each data source, kept in the suite's common cache by data source id.
 */
public class DataConnectCacheUtil {
    private static final String PREFIX = "epbs_datasource_connect_";

    public static void clearDataSourceCache(List<Object> pks) {
        for (Object pk : pks) {
            GlobalCacheServiceHelper.getCommonCache().invalidateByKey(PREFIX + pk);
        }
    }

    /** Drops the connection kept for a cube. */
    public static void clearDataSourceCache(String cube) {
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey(PREFIX + cube);
    }

    /** Caches the stored address of the data source of this number; gives it, or null when there is none. */
    public static String checkDataSource(String number) {
        DynamicObject ds = QueryServiceHelper.queryOne("epbs_datasource", "id,dataconnect", new QFilter("number", "=", number).toArray());
        if (ds == null) {
            return null;
        }
        GlobalCacheServiceHelper.getCommonCache().put(PREFIX + ds.getLong("id"), ds.getString("dataconnect"));
        return ds.getString("dataconnect");
    }
}
