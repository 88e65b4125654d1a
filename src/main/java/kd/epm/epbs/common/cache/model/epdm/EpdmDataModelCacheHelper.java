package kd.epm.epbs.common.cache.model.epdm;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The catalogs of the data-management app's data models (entity epdm_catalog), read when asked.
 */
public class EpdmDataModelCacheHelper {
    private final Map<Long, EpdmDataModelCateBean> dataModelCateMap = new LinkedHashMap<>();

    public static EpdmDataModelCacheHelper get() {
        EpdmDataModelCacheHelper cache = new EpdmDataModelCacheHelper();
        for (DynamicObject c : QueryServiceHelper.query("epdm_catalog", "id,parent,name", null, "number")) {
            cache.dataModelCateMap.put(c.getLong("id"), new EpdmDataModelCateBean(c.getLong("id"), c.getLong("parent"), c.getString("name")));
        }
        return cache;
    }

    public Map<Long, EpdmDataModelCateBean> getDataModelCateMap() {
        return dataModelCateMap;
    }

    /** The data-management app's data models taken as one model (they belong to no model of the suite). */
    public EpdmModelBean getModel() {
        return EpdmModelBean.INSTANCE;
    }

    /** The catalogs of the integration service (iscx_catalog) that hold the data-management app's data models. */
    public static QFilter getIscCategoryCommonQFilter() {
        return new QFilter("source_app", "=", "epdm");
    }
}
