package kd.epm.epbs.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * Facts about models.
 */
public class ModelUtil {
    /** The models that meet the filter: id, number, name and the app each was made in (srcappnum). */
    public static DynamicObjectCollection queryEpbsModel(QFilter filter) {
        return QueryServiceHelper.query("epbs_model", "id,number,name,srcappnum", filter == null ? null : filter.toArray());
    }

    /** The app a model was made in; null for an unknown model. */
    public static AppTypeEnum getAppType(long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epbs_model", "srcappnum", new QFilter("id", "=", modelId).toArray());
        return model == null ? null : AppTypeEnum.getEnumByAppnum(model.getString("srcappnum"));
    }

    /** The members of a dimension of the model with these numbers (id, number, name), by number. */
    public static Map<String, DynamicObject> getDimMemberDyn(Long modelId, Dimension dim, Set<String> memberNumbers) {
        Map<String, DynamicObject> map = new HashMap<>();
        if (dim == null || dim.getMemberTreemodel() == null || memberNumbers == null || memberNumbers.isEmpty()) {
            return map;
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("dimension", "=", dim.getId()))
                .and(new QFilter("number", "in", memberNumbers));
        for (DynamicObject member : QueryServiceHelper.query(dim.getMemberTreemodel(), "id,number,name", filter.toArray())) {
            map.putIfAbsent(member.getString("number"), member);
        }
        return map;
    }

    /** A member as a cell shows it: "number name", or the number alone when the member is not found. */
    public static String getMemberInfoStr(String memberNumber, DynamicObject member) {
        if (member == null) {
            return memberNumber;
        }
        return member.getString("number") + " " + member.getString("name");
    }
}
