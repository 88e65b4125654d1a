package kd.epm.epbs.business.bd.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Users and the user groups they are in (bos_usergroup, its users), as rights are given to either.
 */
public class UserDistributeServiceHelper {
    /** The current user's id and the ids of their user groups. */
    public static Collection<Long> queryGroupIdsWithUser2UserId() {
        long userId = RequestContext.get().getCurrUserId();
        List<Long> ids = new ArrayList<>();
        ids.add(userId);
        ids.addAll(queryGroupIds(userId));
        return ids;
    }

    /** The ids of the user groups the user is in. */
    public static Collection<Long> queryGroupIds(long userId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject group : QueryServiceHelper.query("bos_usergroup", "id", new QFilter("users.fbasedataid", "=", userId).toArray())) {
            if (!ids.contains(group.getLong("id"))) {
                ids.add(group.getLong("id"));
            }
        }
        return ids;
    }
}
