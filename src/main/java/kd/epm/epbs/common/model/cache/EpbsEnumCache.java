package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;

/**
 * One enum of a model (epbs_enum_item) and the tree of its values (epbs_enum_val), read from the store
 * when asked for.
 */
public class EpbsEnumCache {
    private final long enumId;

    public EpbsEnumCache(long enumId) {
        this.enumId = enumId;
    }

    /** The enum; null when there is none. */
    public EnumBean getEnum() {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_enum_item", "selecttype,isonlyleaf", new QFilter("id", "=", enumId).toArray());
        return row == null ? null : new EnumBean(row.getString("selecttype"), row.getBoolean("isonlyleaf"));
    }

    /**
     * The value and all values below it, each before its children (children in their order); empty
     * when the enum has no such value.
     */
    public List<EnumValueBean> getAllChildIncludeSelf(Long valueId) {
        List<EnumValueBean> result = new ArrayList<>();
        EnumValueBean value = valueId == null ? null : getValues().get(valueId);
        if (value != null) {
            addWithChildren(value, result);
        }
        return result;
    }

    /** The values of the enum by id, each linked to its parent and children. */
    private Map<Long, EnumValueBean> getValues() {
        Map<Long, EnumValueBean> values = new LinkedHashMap<>();
        Map<Long, Long> parents = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("epbs_enum_val", "id,number,parent", new QFilter("enumitemid", "=", enumId).toArray(),
                "level,dseq,id")) {
            values.put(row.getLong("id"), new EnumValueBean(row.getLong("id"), row.getString("number")));
            parents.put(row.getLong("id"), row.getLong("parent"));
        }
        parents.forEach((id, parentId) -> {
            EnumValueBean parent = values.get(parentId);
            if (parent != null) {
                values.get(id).setParent(parent);
            }
        });
        return values;
    }

    private static void addWithChildren(EnumValueBean value, List<EnumValueBean> result) {
        result.add(value);
        for (EnumValueBean child : value.getChildren()) {
            addWithChildren(child, result);
        }
    }
}
