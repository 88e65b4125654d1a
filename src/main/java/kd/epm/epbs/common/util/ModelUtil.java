package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * Facts about models.
 */
public class ModelUtil {
    /** The app a model was made in; null for an unknown model. */
    public static AppTypeEnum getAppType(long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epbs_model", "srcappnum", new QFilter("id", "=", modelId).toArray());
        return model == null ? null : AppTypeEnum.getEnumByAppnum(model.getString("srcappnum"));
    }
}
