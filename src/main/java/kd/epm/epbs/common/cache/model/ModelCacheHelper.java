package kd.epm.epbs.common.cache.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * The model's own data by id, as the model cache holds it.
 */
public class ModelCacheHelper {
    public static ModelBean getModel(long modelId) {
        return EpbsModelCacheHelper.getModel(modelId);
    }

    public static ModelCache get(long modelId) {
        return new ModelCache(modelId);
    }

    /** The model's name; empty text when there is no such model. */
    public static String getModelName(Long modelId) {
        DynamicObject model = modelId == null ? null : QueryServiceHelper.queryOne("epbs_model", "name", new QFilter("id", "=", modelId).toArray());
        return model == null ? "" : model.getString("name");
    }
}
