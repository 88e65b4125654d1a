package kd.epm.epbs.business.log;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;

/**
 * What the stored multidimensional log rows (audit log epbs_olap_auditlog, trace log epbs_olap_tracelog)
 * share: model, cube, time, user, operation type, and the cell's members as JSON {dimension number: member
 * number}.
 */
public class OlapLogRows {
    /** The rows of the model (and cube, when given) from start (and up to end, when given). */
    public static QFBuilder filter(long modelId, String cubeNumber, Date start, Date end) {
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        if (StringUtils.isNotEmpty(cubeNumber)) {
            qf.add("cube", "=", cubeNumber);
        }
        if (start != null) {
            qf.add("optime", ">=", start);
        }
        if (end != null) {
            qf.add("optime", "<=", end);
        }
        return qf;
    }

    /** Rows of these users (none given: any user) and these operation types (numbers joined with ","; none: any). */
    public static void addUserAndTypes(QFBuilder qf, Collection<Long> userIds, String opTypes) {
        if (userIds != null && !userIds.isEmpty()) {
            qf.add(new QFilter("user", "in", userIds));
        }
        Set<String> types = split(opTypes);
        if (!types.isEmpty()) {
            qf.add(new QFilter("optype", "in", types));
        }
    }

    public static Set<String> split(String joined) {
        return joined == null ? java.util.Collections.emptySet()
                : Arrays.stream(joined.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    /** The cell's members of a row, by dimension number. */
    public static Map<String, String> members(DynamicObject row) {
        String json = row.getString("members");
        Map<String, String> map = new HashMap<>();
        if (StringUtils.isNotEmpty(json)) {
            JSON.parseObject(json).forEach((k, v) -> map.put(k, v == null ? null : v.toString()));
        }
        return map;
    }
}
