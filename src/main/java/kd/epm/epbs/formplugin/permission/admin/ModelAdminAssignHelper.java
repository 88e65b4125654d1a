/*
 * Gives static helpers for model-admin pages: it opens the admin-assign modal, checks in a
 * pre-open event whether the current user may proceed, and resolves a record's name together with
 * its entity's display name. openPage and CreaterTransUserSelectPlugin both build their text from
 * getName2FormIdName. The two validators differ: validateModelAdmin cancels the event with a
 * message, while validateEpdmAdmin only returns a flag.
 */
package kd.epm.epbs.formplugin.permission.admin;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.permission.admin.AdminContext;
import kd.epm.epbs.business.permission.admin.BizAdminHelper;
import kd.epm.epbs.business.permission.funcPerm.EpdmFuncPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Pair;

public class ModelAdminAssignHelper {

    /**
     * Opens epbs_modeladmin_assign as a modal child of formView in edit status, passing the model
     * id and the enum value as custom params; closeCallBack is registered for when that form
     * closes.
     */
    public static void openPage(IFormView formView, long modelId, BizAdminTypeEnum adminTypeEnum, CloseCallBack closeCallBack) {
        FormShowParameter formShowParameter = new FormShowParameter();
        //弹窗
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        //父页面
        formShowParameter.setParentPageId(formView.getPageId());
        formShowParameter.setStatus(OperationStatus.EDIT);

        //名字
        Pair<String, String> pair = getName2FormIdName(adminTypeEnum.getFormId(), modelId);

        // The localized pattern places the entity display name (p2) first and the record name (p1)
        // second, like "<entity>管理 - <record>".
        formShowParameter.setCaption(String.format(ResManager.loadKDString("%1$s管理 - %2$s", "ModelAdminAssignHelper_1", "epm-epbs-formplugin", new Object[0]),
                pair.p2, pair.p1));
        formShowParameter.setFormId("epbs_modeladmin_assign");
        formShowParameter.setCustomParam("modelId", modelId);
        formShowParameter.setCustomParam("adminType", adminTypeEnum.getValue());

        formShowParameter.setCloseCallBack(closeCallBack);
        formView.showForm(formShowParameter);
    }

    /**
     * Returns true only when the user has admin rights for the app; otherwise it cancels the event
     * with a message. A KDBizException raised by the checks cancels with that exception's text,
     * and the method returns false.
     */
    public static boolean validateModelAdmin(PreOpenFormEventArgs e) {
        boolean isModelAdmin = false;
        try {
            FormShowParameter formShowParameter = e.getFormShowParameter();
            String appId = formShowParameter.getAppId();

            // For CM and EB apps, the user counts as admin when the temporary model F7 context
            // yields a non-empty set of limited model ids.
            if (AppTypeEnum.isCMApp(appId) || AppTypeEnum.isEbApp(appId)) {
                //云会计，eb 按体系F7上下文校验
                ModelF7ParamContext ctx= ModelListHelper.createTempModelF7Ctx(e.getFormShowParameter());

                isModelAdmin = CollectionUtils.isNotEmpty(ctx.getLimitedModelIds());
            } else {
                //其他应用，有任一应用管理员即可
                AppTypeEnum[] apps = AppTypeEnum.getApps(appId).stream().toArray(AppTypeEnum[]::new);
                isModelAdmin = CollectionUtils.isNotEmpty(BizAdminHelper.getAdminIds(new AdminContext(null, apps)));
            }

            if (!isModelAdmin) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("当前用户无体系管理员权限，无法进行操作。", "ModelAdminAssignHelper_2", "epm-epbs-formplugin", new Object[0]));
            }

        } catch (KDBizException ex) {
            e.setCancel(true);
            e.setCancelMessage(ex.getMessage());
        }
        return isModelAdmin;

    }

    public static boolean validateEpdmAdmin(PreOpenFormEventArgs e) {
        // Only list pages whose bill form is one of these four ids are checked against the EPDM
        // admin permission; any other page, including non-list params, returns false.
        if(e.getFormShowParameter() instanceof ListShowParameter){
            String formId  = ((ListShowParameter)e.getFormShowParameter()).getBillFormId();
            if("epbs_preset_param".equals(formId) || "epbs_dataperm_role".equals(formId) ||
                    "epbs_usergroup_user".equals(formId) || "epbs_perm_role".equals(formId)){
                return EpdmFuncPermHelper.hasEpdmAdminPerm();
            }
        }
        return false;

    }

    /**
     * Returns (record name, entity display name) looked up by id; a missing record gives a single
     * space as its name, so callers' formatted text still fills.
     */
    public static Pair<String, String> getName2FormIdName(String formId, Long modelId) {
        DynamicObject dy = QueryServiceHelper.queryOne(formId, "name", new QFilter("id", "=", modelId).toArray());
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);

        return Pair.onePair(dy != null ? dy.getString("name") : " ", dataEntityType.getDisplayName().toString());
    }
}
