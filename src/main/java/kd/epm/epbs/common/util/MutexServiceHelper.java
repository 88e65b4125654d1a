package kd.epm.epbs.common.util;

import java.util.Date;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Locks that keep two users from changing the same record at once: a lock of a record, entity and
 * operation is a row of epbs_mutex held by the user who took it, until it is released.
 */
public class MutexServiceHelper {
    private static final String ENTITY = "epbs_mutex";

    /**
     * Takes the lock for the current user. Empty when it is the user's now (or was already); the message
     * to show when another user holds it.
     */
    public static Optional<String> requestMutex(String pk, String entity, String op) {
        DynamicObject held = QueryServiceHelper.queryOne(ENTITY, "id,user,user.name", filter(pk, entity, op));
        long userId = RequestContext.get().getCurrUserId();
        if (held != null) {
            if (held.getLong("user") == userId) {
                return Optional.empty();
            }
            return heldBy(held);
        }
        DynamicObject lock = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        lock.set("number", pk);
        lock.set("entity", entity);
        lock.set("operation", op);
        lock.set("user", userId);
        lock.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{lock});
        // Two users may both have found no lock and saved one: whoever sees another's lock gives its own up.
        for (DynamicObject other : QueryServiceHelper.query(ENTITY, "id,user,user.name", filter(pk, entity, op))) {
            if (other.getLong("user") != userId) {
                DeleteServiceHelper.delete(ENTITY, new QFilter("id", "=", lock.getPkValue()).toArray());
                return heldBy(other);
            }
        }
        return Optional.empty();
    }

    /** Gives the lock up (whoever holds it). */
    public static void release(String pk, String entity, String op) {
        DeleteServiceHelper.delete(ENTITY, filter(pk, entity, op));
    }

    private static Optional<String> heldBy(DynamicObject lock) {
        return Optional.of(String.format(ResManager.loadKDString("数据正在被用户“%s”编辑，请稍后再试。", "MutexServiceHelper_0", "epm-epbs-common"),
                lock.getString("user.name")));
    }

    private static QFilter[] filter(String pk, String entity, String op) {
        return new QFilter("number", "=", pk).and("entity", "=", entity).and("operation", "=", op).toArray();
    }
}
