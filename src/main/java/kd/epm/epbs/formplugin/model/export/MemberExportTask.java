/*
 * Runs the member export as a scheduled background task. It rebuilds the helper from the
 * serialized "PARAM_CTX" entry and reads model, dimension, view, focus id and member ids from the
 * parameter map. It then resolves the focused parent and calls downMemberExcel. The file address
 * goes back in a JobResult stored under "result", with progress reported at 0 and 100.
 */
package kd.epm.epbs.formplugin.model.export;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.job.JobResult;

public class MemberExportTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        Map<String, Object> data = new HashMap<>(16);
        JobResult jobResult = new JobResult("200");
        try {
            feedbackProgress(0, ResManager.loadKDString("正在执行任务", "ModelImportTask_1", "epm-epbs-business"), null);
            MemberExcelExportHelper memberExcelExportHelper = (MemberExcelExportHelper) ObjectSerialUtil.deSerializedBytes(map.get("PARAM_CTX").toString());
            Long modelId = (Long) map.get("modelId");
            Long dimensionId = (Long) map.get("dimensionId");
            Long viewId = (Long) map.get("viewId");
            String viewTreeFocusId = (String) map.get("viewTreeFocusId");
            // The member id list must be present; an empty list makes the helper fall back to the
            // view or parent filter.
            List<Long> memberIds = (List<Long>) map.get("memberIds");
            MemberBean parent = memberExcelExportHelper.getViewTreeMemberBean(modelId, dimensionId, viewTreeFocusId);
            String fileUrl = memberExcelExportHelper.downMemberExcel(modelId, dimensionId, viewId, parent, memberIds.toArray(new Long[0]));
            jobResult.setData(fileUrl);
        } catch (Throwable e) {
            // Any failure is reported as a "500" result with its message rather than thrown.
            jobResult = new JobResult("500", e.getMessage());
        } finally {
            // Runs on success and failure alike, so the caller always receives a result and final
            // progress.
            data.put("result", jobResult);
            feedbackProgress(100);
            feedbackCustomdata(data);
        }
    }
}
