package kd.epm.epbs.business.spi.inet;

import kd.bos.form.IFormView;
import kd.epm.epbs.business.spi.PageMessageHelper;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * A page plug-in that sends messages to the child pages it embedded in its containers. T and R name what
 * its messages carry and what the answers give back.
 */
public interface InetPluginProviderService<T, R> {
    IFormView getView();

    /**
     * The answer of the embedded pages: the first that succeeds, else the first failure; a failure when no
     * embedded page is open.
     */
    default EpbsOperationResult sendMessage(IContext context) {
        IFormView view = getView();
        EpbsOperationResult failed = null;
        for (String pageId : InteractivePageUtil.getAllPageIds(view.getPageCache())) {
            IFormView child = view.getViewNoPlugin(pageId);
            if (child == null) {
                continue;
            }
            EpbsOperationResult result = PageMessageHelper.deliver(child, context);
            if (result.isSuccess()) {
                return result;
            }
            failed = failed == null ? result : failed;
        }
        return failed != null ? failed : PageMessageHelper.noAnswer(context);
    }

    /** The answer of the embedded page of this form; a failure when none of it is open. */
    default EpbsOperationResult sendMessage(String formId, IContext context) {
        IFormView view = getView();
        for (String pageId : InteractivePageUtil.getPageId(view.getPageCache(), formId)) {
            IFormView child = view.getViewNoPlugin(pageId);
            if (child != null) {
                return PageMessageHelper.deliver(child, context);
            }
        }
        return PageMessageHelper.noAnswer(context);
    }
}
