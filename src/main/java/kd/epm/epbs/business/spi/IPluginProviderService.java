package kd.epm.epbs.business.spi;

import kd.bos.form.IFormView;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * A page plug-in that sends messages to the pages of a form it works with: the page that opened it, or
 * the child pages it opened in its containers.
 */
public interface IPluginProviderService {
    IFormView getView();

    /** The answer of the page of this form (the opener first, then this page's children); a failure when none answers. */
    default EpbsOperationResult sendMessage(String formId, IContext context) {
        IFormView view = getView();
        String parentPageId = view.getFormShowParameter().getParentPageId();
        IFormView parent = parentPageId == null ? null : view.getViewNoPlugin(parentPageId);
        if (parent != null && formId != null && (formId.equals(parent.getFormId()) || formId.equals(parent.getEntityId()))) {
            return PageMessageHelper.deliver(parent, context);
        }
        for (String pageId : InteractivePageUtil.getPageId(view.getPageCache(), formId)) {
            IFormView child = view.getViewNoPlugin(pageId);
            if (child != null) {
                return PageMessageHelper.deliver(child, context);
            }
        }
        return PageMessageHelper.noAnswer(context);
    }
}
