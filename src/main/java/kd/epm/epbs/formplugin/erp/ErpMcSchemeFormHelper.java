/*
 * Opens the scheme info edit form for one distribution scheme, choosing the form from the scheme's
 * stored app type. It loads the scheme's app type, builds a page id unique to the caller page and
 * scheme, and opens the form to the right as a new main tab. It also registers a close callback in
 * the given class. Any failure is shown as a tip instead of being thrown.
 */
package kd.epm.epbs.formplugin.erp;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.OpenStyleUtil;

public class ErpMcSchemeFormHelper {

    protected static void showSchemeConfigForm(IFormView formView, long schemeId, String callbackClassName) {
        try {
            FormShowParameter formShowParameter = new FormShowParameter();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("epbs_mc_disscheme", "apptype", new QFilter("id", "=", schemeId).toArray());
            String appType = dynamicObject.getString("apptype");
            // CM schemes use "bcm_disscheme_info_edit"; any other app type is prefixed to
            // "_disscheme_info_edit".
            if (Objects.equals(appType, AppTypeEnum.CM.getAppNum())){
                formShowParameter.setFormId("bcm_disscheme_info_edit");
            }else {
                formShowParameter.setFormId(appType+"_disscheme_info_edit");
            }
            // The page id joins the caller's page id, the form id and the scheme id, so different
            // schemes open as separate pages. Reopening the same scheme from the same page
            // produces the same id.
            formShowParameter.setPageId(formView.getPageId() + "_" + formShowParameter.getFormId() + schemeId);
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, formView, formView.getFormShowParameter()
                    .getAppId());
            formShowParameter.setCustomParam("schemeId", schemeId);
            // The close event arrives in callbackClassName under the action id "scheme_info_edit".
            formShowParameter.setCloseCallBack(new CloseCallBack(callbackClassName, "scheme_info_edit"));
            formView.showForm(formShowParameter);
        } catch (Exception e) {
            formView.showTipNotification(e.getMessage());
        }
    }
}
