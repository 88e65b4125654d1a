package kd.epm.epbs.common.model.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.bean.BaseModelBean;
import kd.epm.epbs.common.model.bean.BizModelBean;

/**
 * What a page keeps of one model while it works on it.
 */
public class EpbsModelCache {
    private final long modelId;

    public EpbsModelCache(long modelId) {
        this.modelId = modelId;
    }

    /** The model's record: its database number and data source. */
    public BaseModelBean getModel() {
        DynamicObject model = QueryServiceHelper.queryOne("epbs_model", "shownumber,datasource", new QFilter("id", "=", modelId).toArray());
        return model == null ? null : new BaseModelBean(model.getString("shownumber"), model.getLong("datasource"));
    }

    /** The business models of the model by id. */
    public Map<Long, BizModelBean> getBizModelMap() {
        Map<Long, BizModelBean> map = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("epbs_bizmodel", "id,cubenumber,ismultimodel", new QFilter("model", "=", modelId).toArray())) {
            map.put(row.getLong("id"), new BizModelBean(row.getString("cubenumber"), row.getBoolean("ismultimodel")));
        }
        return map;
    }
}
