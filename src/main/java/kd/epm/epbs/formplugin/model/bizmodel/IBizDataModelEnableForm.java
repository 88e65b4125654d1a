/*
 * Shared enable and disable flow for business-model forms. clickEnable refuses unsaved records
 * with id 0. When edits are pending it asks for confirmation through a ConfirmCallBackListener
 * tagged with the button key; otherwise it calls enableData directly. saveAndEnable calls
 * save(false) and runs enableData only when the save returns true.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.model.bizmodel.BizModelService;

/**
 * @Description : 业务模型表单启用接口
 */
public interface IBizDataModelEnableForm extends IBizModelForm{
    // 启用模型
    String BTN_ENABLE = "btn_enable";
    // 禁用模型
    String BTN_DISABLE = "btn_disable";

    boolean isChangeData();

    /**
     * Any key other than BTN_ENABLE is treated as disable, both in the confirm text and in the
     * flag passed to enableData.
     */
    default void clickEnable(AbstractFormPlugin plugin, String key) {

        long id = this.getId();

        // An id of 0 means the record has never been saved, so it has nothing to enable yet.
        if (id == 0L) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先保存数据后再进行操作。", "BizModelMuitlFormPlugin_9", "epm-epbs-formplugin"));

            return;
        }

        //如果有未保存数据，提示先保存
        if (this.isChangeData()) {
            if (BTN_ENABLE.equals(key)) {

                this.getView()
                        .showConfirm(ResManager.loadKDString("检测到未保存的修改，是否保存修改并启用？", "BizModelMuitlFormPlugin_10", "epm-epbs-formplugin"), MessageBoxOptions.YesNo,
                                new ConfirmCallBackListener(key, plugin));
            } else {
                this.getView()
                        .showConfirm(ResManager.loadKDString("检测到未保存的修改，是否保存修改并禁用？", "BizModelMuitlFormPlugin_22", "epm-epbs-formplugin"), MessageBoxOptions.YesNo,
                                new ConfirmCallBackListener(key, plugin));
            }
        } else {



            this.enableData(BTN_ENABLE.equals(key));

        }

    }

    void enableData(boolean isEnable);

    default void saveAndEnable(boolean isEnable) {
        if (this.save(false)) {
            this.enableData(isEnable);
        }
    }

    boolean save(boolean b);

    BizModelService getBizModelService();
}
