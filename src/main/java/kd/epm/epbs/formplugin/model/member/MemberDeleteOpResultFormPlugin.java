/*
 * Opens the member reference report from a delete result form, passing along the context this form
 * was opened with. On a click of "button_memberref", the model, dimension, view and member ids are
 * copied from this form's custom parameters into a new form parameter. That form is shown as a
 * modal dialog of 1100 by 680 pixels.
 */
package kd.epm.epbs.formplugin.model.member;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class MemberDeleteOpResultFormPlugin extends AbstractBaseFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("button_memberref");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("button_memberref".equals(key)) {
            // The incoming parameters are read from this form's own show parameter, so the caller
            // must have supplied them when it opened the form.
            FormShowParameter openParam = this.getView().getFormShowParameter();
            FormShowParameter formShowParameter = new FormShowParameter();
            Long modelId = (Long) openParam.getCustomParam("modelId");
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The form id comes from the cache of the given model, so the model id must resolve to
            // a model cache before the report can open.
            formShowParameter.setFormId(modelCache.getMetaDataEntity("epbs_memreferreport"));
            formShowParameter.setCustomParam("modelId", modelId);
            formShowParameter.setCustomParam("dimensionId", openParam.getCustomParam("dimensionId"));
            formShowParameter.setCustomParam("viewId", openParam.getCustomParam("viewId"));
            // These are the same four keys that MemberRefReportFormPlugin.afterCreateNewData
            // reads; the member ids are passed through unchanged.
            formShowParameter.setCustomParam("memberIds", openParam.getCustomParam("memberIds"));

            StyleCss css = new StyleCss();
            css.setWidth("1100px");
            css.setHeight("680px");
            formShowParameter.getOpenStyle().setInlineStyleCss(css);
            this.getView().showForm(formShowParameter);
        }
    }



}
