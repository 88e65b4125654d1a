package kd.epm.epbs.business.log.funperm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.Pair;

/**
 * Writes the function-permission log (epbs_functionpermlog) of roles enabled or disabled: a row per role,
 * with the app, the user who did it and when.
 */
public class RoleStatusChangeHandler {
    /** Logs the roles (number, name) of the app as enabled, or disabled. */
    public static void logHandler(String appId, Set<Pair<String, String>> roles, boolean enable) {
        if (roles == null || roles.isEmpty()) {
            return;
        }
        String operation = enable ? ResManager.loadKDString("启用角色", "RoleStatusChangeHandler_0", "epm-epbs-business")
                : ResManager.loadKDString("禁用角色", "RoleStatusChangeHandler_1", "epm-epbs-business");
        List<DynamicObject> logs = new ArrayList<>();
        for (Pair<String, String> role : roles) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("epbs_functionpermlog");
            log.set("appnumber", appId);
            log.set("user", RequestContext.get().getCurrUserId());
            log.set("role", role.p1 + " " + role.p2);
            log.set("operation", operation);
            log.set("modifytime", new Date());
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
