package kd.epm.epbs.business.permission.funcPerm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;

/**
 * Function permissions of the suite's pages. An administrator of a record of a kind (a model, an app)
 * holds, in each app they administer it for, the administrator's permission item on that kind
 * (perm_userperm: user or user group, app id, the kind's entity, ADMIN_PERM_ITEM).
 */
public class EpbsFuncPermHelper {
    /** The permission item an administrator holds on the kind of record administered. */
    public static final String ADMIN_PERM_ITEM = "epbs_admin";

    /** A page works on a model when it has the model field (base data of epbs_model). */
    public static boolean isModelDimType(IFormView view) {
        IDataEntityProperty p = view.getModel().getDataEntityType().getProperty("model");
        return p instanceof BasedataProp && "epbs_model".equals(((BasedataProp) p).getBaseEntityId());
    }

    /**
     * Gives the administrators of a record their permissions and takes them back: add and del hold, by app
     * number, the user ids by user type (bos_user, bos_usergroup) given or losing the record in that app.
     * A user losing it keeps the permission while they administer another record of the kind in the app.
     * Runs before the admin rows of the record change.
     */
    public static void assignModelAdminPerm(Long modelId, Map<String, Map<String, List<Long>>> add, Map<String, Map<String, List<Long>>> del,
                                            Set<String> apps, BizAdminTypeEnum adminType) {
        String entity = adminType.getFormId();
        for (String app : apps) {
            String appId = appId(app);
            del.getOrDefault(app, Collections.emptyMap()).forEach((userType, users) -> {
                for (Long user : users) {
                    if (!administersOther(modelId, user, userType, app, adminType)) {
                        DeleteServiceHelper.delete("perm_userperm", permFilter(user, userType, appId, entity));
                    }
                }
            });
            List<DynamicObject> grants = new ArrayList<>();
            add.getOrDefault(app, Collections.emptyMap()).forEach((userType, users) -> {
                for (Long user : users) {
                    if (!QueryServiceHelper.exists("perm_userperm", permFilter(user, userType, appId, entity))) {
                        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
                        perm.set("user", user);
                        perm.set("usertype", userType);
                        perm.set("app", appId);
                        perm.set("entity", entity);
                        perm.set("permitem", ADMIN_PERM_ITEM);
                        grants.add(perm);
                    }
                }
            });
            if (!grants.isEmpty()) {
                SaveServiceHelper.save(grants.toArray(new DynamicObject[0]));
            }
        }
    }

    /** Whether the user administers a record of the kind, other than this one, in the app. */
    private static boolean administersOther(Long modelId, Long user, String userType, String app, BizAdminTypeEnum adminType) {
        return QueryServiceHelper.exists("epbs_model_admin", new QFilter("user", "=", user).and("usertype", "=", userType)
                .and("admintype", "=", adminType.getValue()).and("model", "!=", modelId)
                .and("appnums", "like", "%," + app + ",%").toArray());
    }

    private static QFilter[] permFilter(Long user, String userType, String appId, String entity) {
        return new QFilter("user", "=", user).and("usertype", "=", userType).and("app", "=", appId)
                .and("entity", "=", entity).and("permitem", "=", ADMIN_PERM_ITEM).toArray();
    }

    private static String appId(String appNum) {
        AppTypeEnum app = AppTypeEnum.getEnumByAppnum(appNum);
        return app == null ? appNum : app.getAppId();
    }
}
