package kd.epm.epbs.business.model.bizmodel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.job.JobResult;

/**
 * Background task that enables business models: the context ("PARAM_CTX") is the BizModelService of the
 * model, the param "qFilter" (a serialized QFilter) picks the models. It reports under "result" a
 * JobResult "200" whose data maps the id (as text) of each model that could not be enabled to the reason
 * (empty when all were), or "500" with the reason the task failed.
 */
public class BizModelEnableTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(BizModelEnableTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        JobResult result;
        try {
            BizModelService service = ObjectSerialUtil.deSerializedBytes((String) map.get("PARAM_CTX"));
            QFilter filter = QFilter.fromSerializedString((String) map.get("qFilter"));
            String entity = EpbsModelCacheHelper.get(service.getModelId()).getMetaDataEntity("epbs_bizmodel");
            DynamicObject[] bizModels = BusinessDataServiceHelper.load(entity, "id,number,name,enable,type", filter.toArray());
            Map<String, String> failures = new LinkedHashMap<>();
            service.batchEnable(true, bizModels).forEach((id, reason) -> failures.put(String.valueOf(id), reason));
            result = new JobResult("200");
            result.setData(failures);
        } catch (RuntimeException e) {
            if (!(e instanceof KDBizException)) {
                log.error(e);
            }
            result = new JobResult("500", e.getMessage());
            result.setData(e.getMessage());
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("result", result);
        feedbackCustomdata(data);
    }
}
