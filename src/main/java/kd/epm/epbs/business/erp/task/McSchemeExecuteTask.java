/*
 * Distributes every scheme listed in "schemeList". Each scheme that exists gets a new batch, then
 * each of its targets is distributed and counted as told (waiting to receive) or failed. The
 * totals are turned by result into the JobResult under "result", and the single-target task uses
 * the same method.
 */
package kd.epm.epbs.business.erp.task;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.business.erp.bean.McSchemeBean;
import kd.epm.epbs.business.erp.enums.McSchemeRecordStatusEnum;
import kd.epm.epbs.business.erp.service.McSchemeExecuteService;
import kd.epm.epbs.business.erp.service.McSchemeService;
import kd.epm.epbs.common.util.job.JobResult;

/**
 * Distributes schemes (param "schemeList"): each scheme starts a new batch and every target gets its
 * notice. The result ("result") is 200 when all were told, 500 when none was, else 300 with the count.
 */
public class McSchemeExecuteTask extends AbstractTask {
    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
        int ok = 0;
        int failed = 0;
        Object list = params.get("schemeList");
        // If "schemeList" is missing or not a collection, nothing is distributed and the result is
        // 200 with a count of 0.
        for (Object id : list instanceof Collection ? (Collection<?>) list : Collections.emptyList()) {
            McSchemeBean scheme = McSchemeService.getInstance().queryOne(Long.valueOf(id.toString()));
            // Unknown scheme ids are skipped without being counted as failures.
            if (scheme == null) {
                continue;
            }
            // The batch is created before the targets are read, so every distribute in this run
            // writes a fresh record under the new batch.
            long batchId = McSchemeExecuteService.getInstance().newBatch(scheme.getId());
            for (long[] t : McSchemeExecuteService.getInstance().targets(scheme.getId())) {
                if (McSchemeExecuteService.getInstance().distribute(scheme, batchId, t[0], t[1], t[2]) == McSchemeRecordStatusEnum.WAIT_RECEIVE) {
                    ok++;
                } else {
                    failed++;
                }
            }
        }
        feedbackCustomdata(Collections.singletonMap("result", result(ok, failed)));
    }

    /**
     * For example, ok 3 and failed 0 give 200; ok 2 and failed 1 give 300; ok 0 and failed 2 give
     * 500. With no targets at all both counts are 0, which also gives 200.
     */
    static JobResult result(int ok, int failed) {
        if (failed == 0) {
            return new JobResult("200", String.format(ResManager.loadKDString("执行分发成功，共%s个目标。", "McSchemeExecuteTask_0", "epm-epbs-business"), ok));
        }
        String msg = String.format(ResManager.loadKDString("执行分发完成：成功%s个目标，失败%s个目标。", "McSchemeExecuteTask_1", "epm-epbs-business"), ok, failed);
        return new JobResult(ok == 0 ? "500" : "300", msg);
    }
}
