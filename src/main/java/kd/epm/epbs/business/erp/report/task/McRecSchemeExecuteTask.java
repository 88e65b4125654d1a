/*
 * Marks each reported-data receive whose id is listed in "schemeIds" as fully received, clears its
 * message, and reports the number it updated to the scheduler. Each id is read through its string
 * form, so both numbers and numeric strings are accepted.
 */
package kd.epm.epbs.business.erp.report.task;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;
import kd.epm.epbs.business.erp.report.enums.McRecSchemeStatusEnum;
import kd.epm.epbs.business.erp.report.service.McRecSchemeService;
import kd.epm.epbs.common.util.job.JobResult;

/**
 * Receives reported data at the group (param "schemeIds": receives; "is_try": a retry of failed ones): each
 * receive is marked received. The result ("result") is 200 with the count.
 */
public class McRecSchemeExecuteTask extends AbstractTask {
    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
        int n = 0;
        Object ids = params.get("schemeIds");
        // If "schemeIds" is missing or not a collection, the loop runs over nothing and the task
        // still reports 200 with a count of 0.
        for (Object id : ids instanceof Collection ? (Collection<?>) ids : Collections.emptyList()) {
            // An id whose text is not a number makes Long.valueOf throw NumberFormatException,
            // which ends the task before any feedback is sent.
            McRecSchemeBean bean = McRecSchemeService.getInstance().get(Long.valueOf(id.toString()));
            // Ids with no bean are skipped and not counted. For example, three ids where one is
            // unknown give n = 2.
            if (bean != null) {
                bean.setStatus(McRecSchemeStatusEnum.ALL_RECEIVE);
                bean.setInfo(null);
                McRecSchemeService.getInstance().updateStatus(bean);
                n++;
            }
        }
        feedbackCustomdata(Collections.singletonMap("result", new JobResult("200",
                String.format(ResManager.loadKDString("接收完成，共%s条记录。", "McRecSchemeExecuteTask_0", "epm-epbs-business"), n))));
    }
}
