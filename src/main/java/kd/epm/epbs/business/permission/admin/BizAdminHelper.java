package kd.epm.epbs.business.permission.admin;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.model.UserDistributeServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;

/**
 * Administrators are rows of epbs_model_admin: a user, or a user group (usertype), administers a model
 * (or an app) for the apps listed in appnums (",emr,eb,"). The current user administers what they or one
 * of their groups administer.
 */
public class BizAdminHelper {
    /** The apps whose administrators are assigned per app (they have no models of their own). */
    private static final Collection<AppTypeEnum> APP_ADMIN_APPS = Arrays.asList(AppTypeEnum.EPDM, AppTypeEnum.EPML);

    /**
     * What the current user administers, by admin type value: model ids under the model type, app
     * numbers (from appnums) under the app type. The filter, if any, narrows the admin rows.
     */
    public static Map<String, Collection<Object>> getAdminType2Ids(QFilter filter) {
        Map<String, Collection<Object>> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("epbs_model_admin", "model,appnums,admintype", new QFilter[]{currentUserFilter(), filter})) {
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
        QFilter filter = currentUserFilter()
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

    /** The numbers of the apps the current user administers as an app administrator. */
    public static Collection<String> getAppAdminPerm() {
        Set<String> apps = new LinkedHashSet<>();
        getAdminType2Ids(null).getOrDefault(BizAdminTypeEnum.EPBS_APPTYPE.getValue(), new LinkedHashSet<>())
                .forEach(app -> apps.add(app.toString()));
        return apps;
    }

    /** The apps that get administrators of their own (app administrators) rather than per model. */
    public static Collection<AppTypeEnum> getBizAdminAdapterApp() {
        return APP_ADMIN_APPS;
    }

    /** The admin rows of the current user: their own (bos_user) and those of their user groups. */
    private static QFilter currentUserFilter() {
        long userId = RequestContext.get().getCurrUserId();
        Collection<Long> groups = UserDistributeServiceHelper.queryGroupIds(userId);
        QFilter user = new QFilter("user", "=", userId).and(new QFilter("usertype", "=", "bos_user"));
        return groups.isEmpty() ? user : user.or(new QFilter("user", "in", groups).and(new QFilter("usertype", "=", "bos_usergroup")));
    }
}
