/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;

/** Granted permissions are rows of perm_userperm: a user holds a permission item of an entity in an app. */
public class PermissionServiceHelper {
    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return host.Store.get().exists("perm_userperm", new QFilter("user", "=", userId).and("app", "=", appId)
                .and("entity", "=", entityNum).and("permitem", "=", permItemId).toArray());
    }
}
