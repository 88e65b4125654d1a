/*
 * Opens the selector form as a modal dialog with the caller's parameter serialized into it, so the
 * picked records reach the caller only through the given close callback.
 */
package kd.epm.epbs.business.model.bizmodel.f7;

import com.alibaba.fastjson.JSON;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Opens the business-model selector (epbs_bizmodelf7); it returns the picked records
 * (List&lt;BizModelF7SelectVO&gt;) to the close callback.
 */
public class BizModelF7Util {
    public static void openF7(IFormView view, CloseCallBack closeCallBack, BizModelF7Parameter parameter) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epbs_bizmodelf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The parameter travels as JSON under the key f7Parameter, and the selector form must read
        // it back under that key.
        showParameter.setCustomParam("f7Parameter", JSON.toJSON(parameter));
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }
}
