/*
 * Static entry points that start the receive job and change a batch's status. Both public execute
 * methods put "execute"="1" into the page cache. They then pass a customizer to the protected
 * execute, which builds a closable real-time job running McRecSchemeExecuteTask and shows it on
 * the given view with the caller's close callback. cancel and finish load the batch bean by id,
 * check its status, write a new status and info text through McRecSchemeService, and notify the
 * user. A missing bean produces no change and no message.
 */
package kd.epm.epbs.formplugin.erp.up.master;

import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;
import kd.epm.epbs.business.erp.report.enums.McRecSchemeStatusEnum;
import kd.epm.epbs.business.erp.report.service.McRecSchemeService;
import kd.epm.epbs.business.erp.report.task.McRecSchemeExecuteTask;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

/**
  * @Description： ERP-主集团接收方案工具类
 */
public class ErpMcRecSchemeHelper {

    public static void execute(Collection<Long> schemeIds, IFormView formView, CloseCallBack closeCallBack) {
        formView.getPageCache().put("execute", "1");
        // check2Rec runs before the job is built, so if it throws, no job form is opened.
        McRecSchemeService.getInstance().check2Rec(schemeIds);
        ErpMcRecSchemeHelper.execute(formView, closeCallBack, (builder) -> {
            builder.addCustomParams("schemeIds",schemeIds);
        });
    }

    /**
     * Retry skips check2Rec and sets is_try true. It wraps the single id in a one-element list so
     * the task receives schemeIds in the same collection form as a normal run.
     */
    public static void reTryExecute(Long schemeId, IFormView formView, CloseCallBack closeCallBack) {
        formView.getPageCache().put("execute", "1");
        ErpMcRecSchemeHelper.execute(formView, closeCallBack, (builder) -> {
            builder.addCustomParams("is_try",true);
            builder.addCustomParams("schemeIds",Collections.singletonList(schemeId));
        });
    }


    /**
     * The base settings come first and the consumer runs afterwards, so a consumer can add custom
     * params or override the title and task class. With a null consumer the job carries only the
     * base settings.
     */
    protected static void execute(IFormView formView, CloseCallBack closeCallBack, Consumer<RealTimeJobBuilder> consumer){
        formView.getPageCache().put("execute", "1");
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        realTimeJobBuilder.setShowClose(true)
                .setJobTitle(ResManager.loadKDString("执行接收", "ErpMcRecSchemeHelper_1", "epm-epbs-formplugin", new Object[0]))
                .setTaskClassName(McRecSchemeExecuteTask.class.getName());

        if(consumer!=null){
            consumer.accept(realTimeJobBuilder);
        }

        realTimeJobBuilder.showForm(formView, closeCallBack);
    }

    public static void cancel(Long executeBatchId,IFormView formView){
        McRecSchemeBean bean = McRecSchemeService.getInstance().get(executeBatchId);
        if(bean!=null) {
            // Cancellation is refused for these four statuses; any other status, such as WAIT or
            // EXCEPTION, is moved to CANCEL_RECEIVE with a fixed info text.
            if (bean.getStatus() == McRecSchemeStatusEnum.NULL || bean.getStatus() == McRecSchemeStatusEnum.PORTION_RECEIVE ||
                    bean.getStatus() == McRecSchemeStatusEnum.CANCEL_RECEIVE || bean.getStatus() == McRecSchemeStatusEnum.ALL_RECEIVE) {
                formView.showTipNotification(ResManager.loadKDString("该批次ID的执行记录不支持取消。","ErpMcRecSchemeHelper_2", "epm-epbs-formplugin",new Object[0]));
            } else {
                bean.setStatus(McRecSchemeStatusEnum.CANCEL_RECEIVE);
                bean.setInfo(ResManager.loadKDString("主集团取消接收。","ErpMcRecSchemeHelper_3","epm-epbs-formplugin",new Object[0]));
                McRecSchemeService.getInstance().updateStatus(bean);
                formView.showSuccessNotification(ResManager.loadKDString("取消接收成功。","ErpMcRecSchemeHelper_4", "epm-epbs-formplugin",new Object[0]));
            }
        }
    }

    public static void finish(Long executeBatchId,IFormView formView){
        McRecSchemeBean bean = McRecSchemeService.getInstance().get(executeBatchId);
        if(bean!=null) {
            // Only a partially received batch can be marked finished; it moves straight to
            // ALL_RECEIVE, and every other status gets a tip instead.
            if (bean.getStatus() ==McRecSchemeStatusEnum.PORTION_RECEIVE) {
                bean.setStatus(McRecSchemeStatusEnum.ALL_RECEIVE);
                bean.setInfo(ResManager.loadKDString("主集团标记确认接收完成。","ErpMcRecSchemeHelper_6","epm-epbs-formplugin",new Object[0]));
                McRecSchemeService.getInstance().updateStatus(bean);
                formView.showSuccessNotification(ResManager.loadKDString("标记确认接收完成成功。","ErpMcRecSchemeHelper_7", "epm-epbs-formplugin",new Object[0]));
            } else {
                formView.showTipNotification(ResManager.loadKDString("该批次ID的执行记录状态不支持标记完成。","ErpMcRecSchemeHelper_5","epm-epbs-formplugin",new Object[0]));
            }
        }
    }

}
