/*
 * Checks a button's function permission item before an operation and throws KDBizException with a
 * readable message when it fails. Implementers supply getView; getModelId returns 0 unless
 * overridden, which makes checkOperationPerm throw on model-enabled pages that have a permission
 * item for the button.
 */
package kd.epm.epbs.formplugin;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.business.permission.funcPerm.EpbsFuncPermHelper;
import kd.epm.epbs.business.permission.funcPerm.PermItemHelper;
import kd.epm.epbs.common.bean.PermItemBean;
import kd.epm.epbs.common.enums.AppTypeEnum;

public interface IPermItemCheckListener {
    /**
     * 模型id
     *
     * @return 模型id
     */
    default long getModelId() {
        return 0L;
    }

    /**
     * 当前界面
     *
     * @return 当前界面
     */
    IFormView getView();

    /**
     * 当前界面是否是模型启用的界面
     *
     * @return 当前界面是否是模型启用的界面
     */
    default boolean isModelFuncPage() {
        return EpbsFuncPermHelper.isModelDimType(getView());
    }

    /**
     * 校验功能权限项
     *
     * @param btnKey 按钮标识
     */
    default void checkOperationPerm(String btnKey) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String appId = formShowParameter.getAppId();
        // EB and CM apps skip this check entirely.
        if (AppTypeEnum.isEbApp(appId) || AppTypeEnum.isCMApp(appId)) {
            return;
        }
        PermItemBean permItemBean = PermItemHelper.SERVICE.getPermItemBean(getView(), btnKey);
        // 模型启用页面不允许 模型id= 0
        if (permItemBean != null && isModelFuncPage() && Objects.equals(getModelId(), 0L)) {
            throw new KDBizException(ResManager.loadKDString("未选择体系或体系已被删除，请选择体系。", "IPermItemCheckListener_1", "epm-epbs-formplugin"));
        }

        // A failed check throws only when a permission item exists and the target form's entity
        // metadata is found; otherwise the operation goes ahead.
        if (!PermItemHelper.SERVICE.check(getView(), btnKey, getRealModelId(appId)) && permItemBean != null) {
            String permItemName = PermItemHelper.getPermItemNameById(permItemBean.getPermItemId());
            String tarFormId = permItemBean.getTarFormId();
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(tarFormId);
            if (dataEntityType != null) {
                throw new KDBizException(String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "IPermItemCheckListener_2", "epm-epbs-formplugin"), dataEntityType.getDisplayName(), permItemName));
            }
        }
    }

    /***
     * EPML的模型id是0
     * @param appId 应用id
     * @return 模型id
     */
    default long getRealModelId(String appId) {
        // EPML pages are always checked with model id 0, whatever getModelId returns.
        if (AppTypeEnum.EPML.getAppNum().equals(appId)) {
            return 0L;
        }
        return getModelId();
    }

}
