package kd.epm.epbs.common.util.job;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * Runs a background task (a class of AbstractTask) for a page with its parameters and a context (handed
 * to the task serialized, as "PARAM_CTX"). When the task ends, the page's close callback gets what the
 * task fed back, with "taskend" set to "true"; the task's result is under "result".
 */
public class RealTimeJobBuilder {
    private static final String RESULT = "result";
    private final Map<String, Object> params = new HashMap<>();
    private String taskClassName;
    private String jobTitle;
    private boolean showClose;

    public RealTimeJobBuilder setShowClose(boolean showClose) {
        this.showClose = showClose;
        return this;
    }

    public RealTimeJobBuilder setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
        return this;
    }

    public RealTimeJobBuilder setTaskClassName(String taskClassName) {
        this.taskClassName = taskClassName;
        return this;
    }

    public RealTimeJobBuilder setContext(Serializable context) {
        params.put("PARAM_CTX", ObjectSerialUtil.toByteSerialized(context));
        return this;
    }

    public RealTimeJobBuilder addCustomParams(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public void showForm(AbstractFormPlugin plugin, CloseCallBack closeCallBack) {
        showForm(plugin.getView(), closeCallBack);
    }

    /** Runs the task, then the close callback's plug-in of the page hears that it ended. */
    public void showForm(IFormView view, CloseCallBack closeCallBack) {
        Map<String, Object> returnData = new HashMap<>();
        try {
            AbstractTask task = (AbstractTask) Class.forName(taskClassName).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), new HashMap<>(params));
            returnData.putAll(task.getCustomData());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(jobTitle + ": " + e, e);
        }
        returnData.put("taskend", "true");
        ClosedCallBackEvent event = new ClosedCallBackEvent(view, closeCallBack.getActionId(), returnData);
        for (IFormPlugin plugin : view.getService(FormViewPluginProxy.class).getPlugIns()) {
            if (plugin.getClass().getName().equals(closeCallBack.getClassName())) {
                plugin.closedCallBack(event);
            }
        }
    }

    /** The task's result; null when it reported none. */
    public static JobResult getJobResult(Map<String, Object> returnData) {
        Object result = returnData == null ? null : returnData.get(RESULT);
        return result instanceof JobResult ? (JobResult) result : null;
    }

    /** What the task fed back as its result: a JobResult gives its data, or its message when it failed. */
    public static Object getResultData(Map<String, Object> returnData) {
        Object result = returnData == null ? null : returnData.get(RESULT);
        if (result instanceof JobResult) {
            return "200".equals(((JobResult) result).getCode()) ? ((JobResult) result).getData() : ((JobResult) result).getMessage();
        }
        return result;
    }

    /** When the task ended well, hands its result on; otherwise tells the user why not. */
    public static void closeCallBack(AbstractFormPlugin plugin, String actionId, Map<String, Object> returnData, Consumer<JobResult> onSuccess) {
        if (returnData == null || !"true".equals(returnData.get("taskend"))) {
            plugin.getView().showTipNotification(ResManager.loadKDString("任务未完成。", "RealTimeJobBuilder_0", "epm-epbs-common"));
            return;
        }
        JobResult result = getJobResult(returnData);
        if (result != null && !"200".equals(result.getCode())) {
            plugin.getView().showTipNotification(result.getMessage());
            return;
        }
        onSuccess.accept(result);
    }
}
