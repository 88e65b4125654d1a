package kd.epm.epbs.business.permission.model;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.permission.admin.AdminContext;
import kd.epm.epbs.business.permission.admin.BizAdminHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;
import kd.epm.epbs.common.enums.ModelAdminTypeEnum;
import kd.epm.epbs.common.util.IDUtils;

/**
 * Permissions on models: the administrators of a model (rows of epbs_model_admin) may do everything on
 * it; anyone else needs the permission item granted.
 */
public class ModelPermHelper {
    /** Whether the current user may use the permission item of the entity in the app, on the model (0: on none). */
    public static boolean checkPermission(long modelId, String appId, String entityNumber, String permItemId) {
        long userId = RequestContext.get().getCurrUserId();
        return modelId != 0L && isModelAdmin(modelId, userId) || PermissionServiceHelper.hasSpecificPerm(userId, appId, entityNumber, permItemId);
    }

    /** The message shown when the user may not use a model. */
    public static String getNoModelPermMsg(String modelName) {
        return String.format(kd.bos.dataentity.resource.ResManager.loadKDString("无体系“%s”的权限。", "ModelPermHelper_0", "epm-epbs-business"), modelName);
    }

    private static boolean isModelAdmin(long modelId, long userId) {
        return QueryServiceHelper.exists("epbs_model_admin", new QFilter("model", "=", modelId).and("user", "=", userId)
                .and("admintype", "=", BizAdminTypeEnum.EPBS_MODEL.getValue()).toArray());
    }

    /**
     * Makes the current user the creator among the administrators of a model just created (in the model's apps),
     * as the assignment page stores a creator; a model that has administrators already gets none.
     */
    public static void createModelAdmin(DynamicObject model) {
        long userId = RequestContext.get().getCurrUserId();
        if (QueryServiceHelper.exists("epbs_model_admin", new QFilter("model", "=", model.getLong("id"))
                .and("admintype", "=", BizAdminTypeEnum.EPBS_MODEL.getValue()).toArray())) {
            return;
        }
        Date now = TimeServiceHelper.now();
        DynamicObject admin = BusinessDataServiceHelper.newDynamicObject("epbs_model_admin");
        admin.set("model", model.getLong("id"));
        admin.set("user", userId);
        admin.set("usertype", "bos_user");
        admin.set("type", ModelAdminTypeEnum.CREATOR.getType());
        admin.set("admintype", BizAdminTypeEnum.EPBS_MODEL.getValue());
        admin.set("appnums", model.getString("appnums"));
        admin.set("creator", userId);
        admin.set("createtime", now);
        admin.set("modifier", userId);
        admin.set("modifytime", now);
        SaveServiceHelper.save(new DynamicObject[]{admin});
    }

    /** The models of the app the current user may use: those they administer there. */
    public static Set<Long> getLimitedModelListByUser(AppTypeEnum app) {
        Set<Long> modelIds = new LinkedHashSet<>();
        for (Object id : BizAdminHelper.getAdminIds(new AdminContext(BizAdminTypeEnum.EPBS_MODEL, app))) {
            modelIds.add(IDUtils.toLong(id));
        }
        return modelIds;
    }
}
