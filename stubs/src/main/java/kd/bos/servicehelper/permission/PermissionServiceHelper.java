/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;

/** Granted permissions are rows of perm_userperm: a user holds a permission item of an entity in an app. */
public class PermissionServiceHelper {
    /** Whether the user is a super user (bos_user.superuser), who holds every right. */
    public static boolean isSuperUser(long userId) {
        return host.Store.get().exists("bos_user", new QFilter("id", "=", userId).and("superuser", "=", true).toArray());
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return host.Store.get().exists("perm_userperm", new QFilter("user", "=", userId).and("app", "=", appId)
                .and("entity", "=", entityNum).and("permitem", "=", permItemId).toArray());
    }
}
