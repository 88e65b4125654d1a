package kd.epm.epbs.common.model.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.EnumBean;

/**
 * One enum of a model (epbs_enum_item), read from the store when asked for.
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
}
