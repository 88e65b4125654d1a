/*
 * Loads every dimension type row once, when the cache is built, into a map keyed by id in query
 * order; toBean turns one row into a DimTypeBean and is also used by EpbsModelCache for single
 * type rows.
 */
package kd.epm.epbs.common.model.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;

/**
 * The dimension types (epbs_dimtype) by id.
 */
public class DimTypeCache {
    private final Map<Long, DimTypeBean> dimTypeMap = new LinkedHashMap<>();

    /**
     * Package-private: instances come from DimTypeCacheHelper, which builds a new one per call, so
     * each get queries all rows again.
     */
    DimTypeCache() {
        for (DynamicObject row : QueryServiceHelper.query("epbs_dimtype",
                "id,type,membertreemodel,membertreeform,membertreetable,basemembermodel,isshowview", null, "desq")) {
            dimTypeMap.put(row.getLong("id"), toBean(row));
        }
    }

    static DimTypeBean toBean(DynamicObject row) {
        // Stays null when the row's type text matches no DimTypeEnum value; the bean is still
        // built with a null type.
        DimTypeEnum type = null;
        for (DimTypeEnum t : DimTypeEnum.values()) {
            if (t.getValue().equals(row.getString("type"))) {
                type = t;
            }
        }
        return new DimTypeBean(row.getLong("id"), type, row.getString("membertreemodel"), row.getString("membertreeform"),
                row.getString("membertreetable"), row.getString("basemembermodel"), row.getBoolean("isshowview"));
    }

    public DimTypeBean getDimTypeById(Long id) {
        return dimTypeMap.get(id);
    }

    public Map<Long, DimTypeBean> getDimTypeMap() {
        return dimTypeMap;
    }
}
