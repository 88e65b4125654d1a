package kd.epm.epbs.business.spi;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * Hands a message to the plug-ins of an open page that answer messages.
 */
public class PageMessageHelper {
    /** The answer of the first plug-in of the page that answers; a failure when none does. */
    public static EpbsOperationResult deliver(IFormView target, IContext context) {
        if (target != null) {
            FormViewPluginProxy proxy = target.getService(FormViewPluginProxy.class);
            for (IFormPlugin plugin : proxy == null ? java.util.Collections.<IFormPlugin>emptyList() : proxy.getPlugIns()) {
                if (plugin instanceof IConsumerService) {
                    EpbsOperationResult result = ((IConsumerService) plugin).receiveMessage(context);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return noAnswer(context);
    }

    public static EpbsOperationResult noAnswer(IContext context) {
        return new EpbsOperationResult(false, String.format(ResManager.loadKDString("没有页面处理消息“%s”。", "PageMessageHelper_0", "epm-epbs-business"), context.getOpKey()));
    }
}
