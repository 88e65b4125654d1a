package kd.epm.epbs.business.permission.admin;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;

/**
 * Administrators are rows of epbs_model_admin: a user administers a model (or an app type) for the apps
 * listed in appnums (",emr,eb,").
 */
public class BizAdminHelper {
    /**
     * What the current user administers, by admin type value: model ids under the model type, app
     * numbers (from appnums) under the app type. The filter, if any, narrows the admin rows.
     */
    public static Map<String, Collection<Object>> getAdminType2Ids(QFilter filter) {
        Map<String, Collection<Object>> map = new HashMap<>();
        QFilter mine = new QFilter("user", "=", RequestContext.get().getCurrUserId()).and(new QFilter("usertype", "=", "bos_user"));
        for (DynamicObject row : QueryServiceHelper.query("epbs_model_admin", "model,appnums,admintype", new QFilter[]{mine, filter})) {
            String type = row.getString("admintype");
            Collection<Object> ids = map.computeIfAbsent(type, k -> new LinkedHashSet<>());
            if (BizAdminTypeEnum.EPBS_MODEL.getValue().equals(type)) {
                ids.add(row.getLong("model"));
            } else {
                for (String app : row.getString("appnums").split(",")) {
                    if (!app.isEmpty()) {
                        ids.add(app);
                    }
                }
            }
        }
        return map;
    }

    /** What the current user administers in the context's apps: model ids, or app numbers for app types. */
    public static Collection<Object> getAdminIds(AdminContext ctx) {
        Set<Object> ids = new LinkedHashSet<>();
        if (ctx.getApps() == null || ctx.getApps().length == 0) {
            return ids;
        }
        QFilter apps = null;
        for (AppTypeEnum app : ctx.getApps()) {
            QFilter one = new QFilter("appnums", "like", "%," + app.getAppNum() + ",%");
            apps = apps == null ? one : apps.or(one);
        }
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId())
                .and(new QFilter("usertype", "=", "bos_user"))
                .and(new QFilter("admintype", "=", ctx.getAdminType().getValue()))
                .and(apps);
        for (DynamicObject row : QueryServiceHelper.query("epbs_model_admin", "model,appnums", filter.toArray())) {
            if (ctx.getAdminType() == BizAdminTypeEnum.EPBS_MODEL) {
                ids.add(row.getLong("model"));
            } else {
                for (AppTypeEnum app : ctx.getApps()) {
                    if (row.getString("appnums").contains("," + app.getAppNum() + ",")) {
                        ids.add(app.getAppNum());
                    }
                }
            }
        }
        return ids;
    }
}
