package kd.epm.epbs.common.cache.model;

import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * The model's own data by id, as the model cache holds it.
 */
public class ModelCacheHelper {
    public static ModelBean getModel(long modelId) {
        return EpbsModelCacheHelper.get(modelId).getModel();
    }
}
