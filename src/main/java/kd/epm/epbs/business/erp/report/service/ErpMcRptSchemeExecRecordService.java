/*
 * Reads and updates report-up execution rows through a shared singleton. Status changes load the
 * row by id, set status and info and save it, and the bean's detail is then reloaded where a later
 * step reads the new status.
 */
package kd.epm.epbs.business.erp.report.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.epbs.business.erp.enums.McSchemeRecordStatusEnum;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeExecuteRecordBean;
import kd.epm.epbs.business.erp.report.openapi.McRptSchemeWebApiService;

/**
 * Executions of report-up schemes (epbs_mc_rpt_execrecord).
 */
public class ErpMcRptSchemeExecRecordService {
    public static final String ENTITY = "epbs_mc_rpt_execrecord";
    private static final ErpMcRptSchemeExecRecordService INSTANCE = new ErpMcRptSchemeExecRecordService();

    public static ErpMcRptSchemeExecRecordService getInstance() {
        return INSTANCE;
    }

    /** The execution of this id (batch); null when there is none. */
    public McRptSchemeExecuteRecordBean get(Long batchId) {
        // A null id skips the query and gives null.
        DynamicObject row = batchId == null ? null : QueryServiceHelper.queryOne(ENTITY, "id,scheme,status,execid", new QFilter("id", "=", batchId).toArray());
        return row == null ? null : new McRptSchemeExecuteRecordBean(row);
    }

    /** The execution is cancelled. */
    public void cancel(McRptSchemeBean bean) {
        updateStatus(bean.getDetail(), McSchemeRecordStatusEnum.CANCEL, ResManager.loadKDString("已取消上报。", "ErpMcRptSchemeExecRecordService_0", "epm-epbs-business"));
        // Reloads the detail so the bean holds CANCEL instead of the state it was loaded with.
        bean.setDetail(get(bean.getDetail().getId()));
    }

    /** The integration took the data: the group is told, after which the execution waits for it (or failed to tell it). */
    public void syncIscIntegerationSuccess(McRptSchemeBean bean) {
        // The detail is reloaded after this so that sendRecNotice2Master sees INTEGRATION_SUCCESS
        // and sends WAIT, not CANCEL_RECEIVE.
        updateStatus(bean.getDetail(), McSchemeRecordStatusEnum.INTEGRATION_SUCCESS, null);
        bean.setDetail(get(bean.getDetail().getId()));
        CustomApiResult<Object> told = McRptSchemeWebApiService.sendRecNotice2Master(bean);
        // On success the message is cleared, and on failure the client's message is kept as info.
        // The detail is not reloaded after this step, so the bean still holds INTEGRATION_SUCCESS.
        updateStatus(bean.getDetail(), told.isStatus() ? McSchemeRecordStatusEnum.WAIT_RECEIVE : McSchemeRecordStatusEnum.NOTICE_FAIL,
                told.isStatus() ? null : told.getMessage());
    }

    public void updateStatus(McRptSchemeExecuteRecordBean detail, McSchemeRecordStatusEnum status, String info) {
        // Loads the row by id and skips the update when no row is found; a null info clears the
        // message.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(detail.getId(), ENTITY);
        if (row != null) {
            row.set("status", status.getNumber());
            row.set("info", info);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }
}
