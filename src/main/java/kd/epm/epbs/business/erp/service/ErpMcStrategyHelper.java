package kd.epm.epbs.business.erp.service;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.bean.McStrategyBean;

/**
 * The integration strategies of a model (epbs_mc_strategy).
 */
public class ErpMcStrategyHelper {
    private static final String ENTITY = "epbs_mc_strategy";

    /** The strategies a page of the model may pick. */
    public static QFilter getPageQFilter(long modelId) {
        return new QFilter("model", "=", modelId);
    }

    /** The model's strategies by number, in number order. */
    public static Map<String, McStrategyBean> getMasterBeans(long modelId) {
        Map<String, McStrategyBean> map = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "number,name,ismodify,ismodifylock,isaddsub,isaddsublock,modifier,modifytime",
                getPageQFilter(modelId).toArray(), "number")) {
            map.put(row.getString("number"), new McStrategyBean(row));
        }
        return map;
    }

    /** Sets fields of the model's strategy of this number (field to value), as changed now by the current user. */
    public static void updateMaster(long modelId, String number, Map<String, String> values) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "id,model,number,ismodify,isaddsub,modifier,modifytime",
                getPageQFilter(modelId).and("number", "=", number).toArray());
        if (row == null) {
            return;
        }
        values.forEach(row::set);
        row.set("modifier", RequestContext.get().getCurrUserId());
        row.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
