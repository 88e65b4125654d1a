package kd.epm.epbs.common.model.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.PropScopeEnum;
import kd.epm.epbs.common.enums.model.PropTypeEnum;
import kd.epm.epbs.common.model.bean.MemberPropBean;
import kd.epm.epbs.common.model.bean.PropBean;

/**
 * The custom properties of one dimension's members (epbs_propertydefined) and the members' values of them
 * (epbs_membpropval, kept per base member), read from the store when asked for.
 */
public class EpbsPropCache {
    private final long modelId;
    private final long dimensionId;

    public EpbsPropCache(long modelId, long dimensionId) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
    }

    public PropBean getProp(Long propId) {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_propertydefined", "id,number,name,datatype,scope", new QFilter("id", "=", propId).toArray());
        return row == null ? null : new PropBean(row.getLong("id"), row.getString("number"), row.getString("name"), row.getString("datatype"),
                PropScopeEnum.PRIVATE.getValue().equals(row.getString("scope")) ? PropScopeEnum.PRIVATE : PropScopeEnum.COMMOM);
    }

    /** The values of a member (a row of the member tree) by property number. */
    public Map<String, MemberPropBean> getMemberPropMap(long memberTreeId) {
        String entity = EpbsModelCacheHelper.get(modelId).getMemberTreeModelByDimensionId(dimensionId);
        DynamicObject member = QueryServiceHelper.queryOne(entity, "member", new QFilter("id", "=", memberTreeId).toArray());
        return member == null ? new LinkedHashMap<>() : getMemberPropListByBaseMemberId(member.getLong("member"));
    }

    /**
     * The values of a member's own data by property number: a value picked from a list shows as its
     * name with its number; a typed value as it is.
     */
    public Map<String, MemberPropBean> getMemberPropListByBaseMemberId(long baseMemberId) {
        Map<String, MemberPropBean> map = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("epbs_membpropval", "propertydefined,propval",
                new QFilter("memberid", "=", baseMemberId).and("dimension", "=", dimensionId).toArray())) {
            PropBean prop = getProp(row.getLong("propertydefined"));
            if (prop == null) {
                continue;
            }
            String value = row.getString("propval");
            PropTypeEnum type = PropTypeEnum.getPropTypeEnum(prop.getType());
            DynamicObject listed = type == null || !type.isHasPropValue() || value == null || value.isEmpty() ? null
                    : QueryServiceHelper.queryOne(type.getBaseEntityId(), "number,name", new QFilter("id", "=", Long.parseLong(value)).toArray());
            map.put(prop.getNumber(), listed == null ? new MemberPropBean(value, value)
                    : new MemberPropBean(listed.getString("number"), listed.getString("name") + "(" + listed.getString("number") + ")"));
        }
        return map;
    }
}
