package kd.epm.epbs.business.model.dimension.task;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.business.model.dimension.DimensionServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.job.JobResult;

/**
 * Background task that saves a new dimension (param "dynamicObject": an epbs_dimension serialized with
 * ObjectSerialUtil) with its default view group, view and top member. It reports under "result" a
 * JobResult "200" whose data is the new dimension's id, or "500" with the reason.
 */
public class DimensionSaveTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(DimensionSaveTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        JobResult result;
        try {
            DynamicObject dimension = ObjectSerialUtil.deSerializedBytes((String) map.get("dynamicObject"));
            JSONObject ids = DimensionServiceHelper.saveData(dimension);
            result = new JobResult("200");
            result.setData(ids.getLong("dimId"));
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
