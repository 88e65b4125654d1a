/*
 * Distributes one target of one scheme again. It keeps the scheme's current batch, so that
 * target's existing record is overwritten, and reports with the same result codes as a full run.
 */
package kd.epm.epbs.business.erp.task;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.epm.epbs.business.erp.bean.McSchemeBean;
import kd.epm.epbs.business.erp.enums.McSchemeRecordStatusEnum;
import kd.epm.epbs.business.erp.service.McSchemeExecuteService;
import kd.epm.epbs.business.erp.service.McSchemeService;
import kd.epm.epbs.common.util.IDUtils;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Distributes one target of a scheme again in its current batch (params schemeId, tenantId, tarModelId,
 * tarBizModelId); the result as for a whole scheme.
 */
public class McSchemeTarTenantExecuteTask extends AbstractTask {
    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
        McSchemeBean scheme = McSchemeService.getInstance().queryOne(IDUtils.toLong(params.get("schemeId")));
        int ok = 0;
        int failed = 0;
        // An unknown scheme leaves both counts at 0, which result turns into 200 with a count of
        // 0.
        if (scheme != null) {
            // A scheme that was never distributed (batch 0) gets a new batch first. Otherwise the
            // current batch is kept, so only this target's record changes and the records of other
            // targets stay as they are.
            long batchId = scheme.getBatchId() == 0L ? McSchemeExecuteService.getInstance().newBatch(scheme.getId()) : scheme.getBatchId();
            // The tenant and model ids come straight from params. An unknown tenant ends as
            // notice-failed, which gives a 500 result.
            McSchemeRecordStatusEnum status = McSchemeExecuteService.getInstance().distribute(scheme, batchId, IDUtils.toLong(params.get("tenantId")),
                    IDUtils.toLong(params.get("tarModelId")), IDUtils.toLong(params.get("tarBizModelId")));
            if (status == McSchemeRecordStatusEnum.WAIT_RECEIVE) {
                ok++;
            } else {
                failed++;
            }
        }
        feedbackCustomdata(Collections.singletonMap("result", McSchemeExecuteTask.result(ok, failed)));
    }
}
