/*
 * Runs one report execution of a reporting scheme. It reuses the execution record of a retried
 * batch or creates a new one, sets it to snapshot success and saves it, then notifies the master
 * side and records whether that notice went through. The saved record is read back into the
 * scheme's detail before the notice is sent, and that same detail receives the final status. The
 * outcome goes to the scheduler as a JobResult under "result".
 */
package kd.epm.epbs.business.erp.report.task;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.enums.McSchemeRecordStatusEnum;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.report.openapi.McRptSchemeWebApiService;
import kd.epm.epbs.business.erp.report.service.ErpMcRptSchemeExecRecordService;
import kd.epm.epbs.business.erp.report.service.McRptSchemeService;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.job.JobResult;

/**
 * Reports a scheme's data up (params "schemeId" and "dimMemberJson", the members reported; or "is_try"
 * and "batchId", an execution again): the execution takes its snapshot and tells the group, then waits
 * for it. The result ("result") is 200, or 500 with the reason the group could not be told.
 */
public class McRptSchemeExecuteTask extends AbstractTask {
    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
        McRptSchemeBean scheme = McRptSchemeService.getInstance().query(IDUtils.toLong(params.get("schemeId")));
        // An unknown scheme ends the task with 500 and writes no execution record.
        if (scheme == null) {
            feedbackCustomdata(Collections.singletonMap("result", new JobResult("500",
                    ResManager.loadKDString("上报方案不存在。", "McRptSchemeExecuteTask_0", "epm-epbs-business"))));
            return;
        }
        long batchId = IDUtils.toLong(params.get("batchId"));
        // An earlier record is reused only when "is_try" is exactly Boolean.TRUE and batchId is
        // non-zero, so the string "true" does not count. If that load finds nothing, a new record
        // is created below instead.
        DynamicObject record = Boolean.TRUE.equals(params.get("is_try")) && batchId != 0L
                ? BusinessDataServiceHelper.loadSingle(batchId, ErpMcRptSchemeExecRecordService.ENTITY) : null;
        // Only a new record takes the scheme, the members JSON and a creation time. A reused
        // record keeps its own values, so a retry ignores any "dimMemberJson" passed with it.
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject(ErpMcRptSchemeExecRecordService.ENTITY);
            record.set("scheme", scheme.getId());
            record.set("dimmemberjson", params.get("dimMemberJson"));
            record.set("createtime", new Date());
        }
        // Both paths reset the record to snapshot success with an empty message before saving,
        // which clears the text of an earlier failure.
        record.set("status", McSchemeRecordStatusEnum.SNAPSHOT_SUCCESS.getNumber());
        record.set("info", null);
        SaveServiceHelper.save(new DynamicObject[]{record});
        // The record is read back by the id it has after saving, and that copy becomes the detail
        // that the status update below works on.
        scheme.setDetail(ErpMcRptSchemeExecRecordService.getInstance().get(record.getLong("id")));
        CustomApiResult<Object> told = McRptSchemeWebApiService.sendRecNotice2Master(scheme);
        // On success the detail moves to waiting-for-receive with no message. On failure it
        // becomes notice-failed and keeps the returned message, which is also the text of the 500
        // result.
        ErpMcRptSchemeExecRecordService.getInstance().updateStatus(scheme.getDetail(),
                told.isStatus() ? McSchemeRecordStatusEnum.WAIT_RECEIVE : McSchemeRecordStatusEnum.NOTICE_FAIL, told.isStatus() ? null : told.getMessage());
        feedbackCustomdata(Collections.singletonMap("result", told.isStatus()
                ? new JobResult("200", ResManager.loadKDString("执行上报成功。", "McRptSchemeExecuteTask_1", "epm-epbs-business"))
                : new JobResult("500", told.getMessage())));
    }
}
