/*
 * Launches background distribution-scheme jobs through a real-time job form and handles what that
 * form returns when it closes. Both launch methods put an "execute" flag of "1" in the page cache
 * before showing the job form. executeCloseCallback acts only while that flag is set. It turns the
 * returned job result into a notification, runs a follow-up action, and removes the flag in its
 * finally block. A launch must therefore come before its close callback; a close event with no
 * pending launch is ignored.
 */
package kd.epm.epbs.formplugin.erp;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.epm.epbs.business.erp.task.McSchemeExecuteTask;
import kd.epm.epbs.business.erp.task.McSchemeTarTenantExecuteTask;
import kd.epm.epbs.common.util.job.JobResult;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

public class ErpDisSchemeFormExecuteUtil {

    public static void execute(List<Long> schemeIds, IFormView formView, CloseCallBack closeCallBack) {
        // Marks a pending run so this page's close callback processes the result; without the
        // flag, executeCloseCallback does nothing.
        formView.getPageCache().put("execute", "1");
        final RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        realTimeJobBuilder.setShowClose(true)
                .setJobTitle(ResManager.loadKDString("执行分发", "ErpDisSchemeFormExecuteUtil_1",
                        "epm-epbs-formplugin"))
                .setTaskClassName(McSchemeExecuteTask.class.getName())
                .addCustomParams("schemeList", schemeIds)
                .showForm(formView, closeCallBack);
    }

    /**
     * Runs one scheme against a single target, given by tenant, target model and target business
     * model; each id reaches the task as its own custom parameter.
     */
    public static void executeTarTask(Long schemeId, Long tenantId, Long tarModelId, Long tarBizModelId, IFormView formView, CloseCallBack closeCallBack) {
        formView.getPageCache().put("execute", "1");
        final RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        realTimeJobBuilder.setShowClose(true)
                .setJobTitle(ResManager.loadKDString("执行分发", "ErpDisSchemeFormExecuteUtil_1",
                        "epm-epbs-formplugin"))
                .setTaskClassName(McSchemeTarTenantExecuteTask.class.getName())
                .addCustomParams("schemeId", schemeId)
                .addCustomParams("tenantId", tenantId)
                .addCustomParams("tarModelId", tarModelId)
                .addCustomParams("tarBizModelId", tarBizModelId)
                .showForm(formView, closeCallBack);

    }


    public static void executeCloseCallback(IFormView formView, Map<String, Object> returnData){
        // The default follow-up refreshes the "billlistap" list control if the page has one, so
        // list pages show the state after the job.
        executeCloseCallback(formView, returnData,
                () -> {
                    BillList billList = (BillList) formView.getControl("billlistap");
                    if (billList != null) {
                        billList.refresh();
                    }
                }
        );
    }

    public static void executeCloseCallback(IFormView formView, Map<String, Object> returnData, Runnable runnable) {
        if ("1".equals(formView.getPageCache().get("execute"))) {
            try {
                // If "taskend" is not the string "true", the job was still running. The exception
                // is caught below and shown as a tip, not propagated.
                if (!Objects.equals(returnData.get("taskend"), "true")) {
                    throw new KDBizException(ResManager.loadKDString("执行分发中，请稍后刷新查看。",
                            "ErpDisSchemeFormExecuteUtil_2",
                            "epm-epbs-formplugin"));
                }
                JobResult jobResult = RealTimeJobBuilder.getJobResult(returnData);
                // Code "500" counts as failure. "200" gives a success notice and any other code
                // gives a tip; in both of those cases the follow-up action runs.
                if ("500".equals(jobResult.getCode())) {
                    throw new KDBizException(jobResult.getMessage());
                }
                if ("200".equals(jobResult.getCode())) {
                    formView.showSuccessNotification(jobResult.getMessage());
                } else {
                    formView.showTipNotification(jobResult.getMessage());
                }
                runnable.run();
            } catch (Exception e) {
                // Every exception ends here as a tip notification, including the two thrown above
                // and any from the runnable, so the callback never throws to its caller.
                formView.showTipNotification(e.getMessage());
            } finally {
                // Clearing the flag in finally makes a later close event without a new launch a
                // no-op.
                formView.getPageCache().remove("execute");
            }
        }
    }

}
