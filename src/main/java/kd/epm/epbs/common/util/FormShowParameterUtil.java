package kd.epm.epbs.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Makes the parameter a page opens another with.
 */
public class FormShowParameterUtil {
    /** A form shown this way, with a caption, close callback, parent page and custom parameters (each may be null). */
    public static FormShowParameter getFormShowParameter(String formId, ShowType showType, String caption, CloseCallBack closeCallBack,
                                                         String parentPageId, Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.getOpenStyle().setShowType(showType);
        if (caption != null) {
            p.setCaption(caption);
        }
        p.setCloseCallBack(closeCallBack);
        if (parentPageId != null) {
            p.setParentPageId(parentPageId);
        }
        if (params != null) {
            params.forEach(p::setCustomParam);
        }
        return p;
    }

    /** The same, opened from the view: in its app, and under it unless another parent page is given. */
    public static FormShowParameter getFormShowParameter(IFormView view, String formId, ShowType showType, String caption, CloseCallBack closeCallBack,
                                                         String parentPageId, Map<String, Object> params) {
        FormShowParameter p = getFormShowParameter(formId, showType, caption, closeCallBack, parentPageId == null ? view.getPageId() : parentPageId, params);
        p.setAppId(view.getFormShowParameter().getAppId());
        return p;
    }
}
