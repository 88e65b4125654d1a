package kd.epm.epbs.business.log.trace;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.log.OlapLogRows;
import kd.epm.epbs.business.log.olap.TransactionTraceInfo;

/**
 * Completes trace log entries with what the trace rows do not show: keeps those of the users and
 * operation types asked for, and names the users.
 */
public class TraceOpLogService {
    private static final TraceOpLogService INSTANCE = new TraceOpLogService();

    public static TraceOpLogService getInstance() {
        return INSTANCE;
    }

    /**
     * Drops, in place, the entries of other users (none given: any user) and other operation types
     * (numbers joined with ","; none: any), then sets each remaining entry's user name.
     */
    public void fillTracemsg(List<TransactionTraceInfo> list, List<Long> userIds, String transactionTags) {
        Set<Long> users = userIds == null ? new HashSet<>() : new HashSet<>(userIds);
        Set<String> types = OlapLogRows.split(transactionTags);
        list.removeIf(t -> !users.isEmpty() && !users.contains(t.getOpLog().getUserId())
                || !types.isEmpty() && !types.contains(t.getOpLog().getOptype()));
        Set<Long> ids = new HashSet<>();
        list.forEach(t -> ids.add(t.getOpLog().getUserId()));
        Map<Long, String> names = userNames(ids);
        list.forEach(t -> t.getOpLog().setUsername(names.get(t.getOpLog().getUserId())));
    }

    protected Map<Long, String> userNames(Collection<Long> userIds) {
        Map<Long, String> names = new HashMap<>();
        if (!userIds.isEmpty()) {
            for (DynamicObject user : QueryServiceHelper.query("bos_user", "id,name", new QFilter("id", "in", userIds).toArray())) {
                names.put(user.getLong("id"), user.getString("name"));
            }
        }
        return names;
    }
}
