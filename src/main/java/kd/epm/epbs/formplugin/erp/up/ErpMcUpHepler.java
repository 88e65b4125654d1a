/*
 * Opens a log list form for one execution record, passing the record id as "batchId" and the
 * clicked field key as "sourceFieldKey". Closing it calls the plugin back with the log form id as
 * the action id.
 */
package kd.epm.epbs.formplugin.erp.up;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * @Description 数据上报帮助类
 */
public class ErpMcUpHepler {

    /**
     * 查看日志
     */
    public static void openListForm(Long batchId, String sourceFieldKey,String logFormId, AbstractFormPlugin plugin) {
        ListShowParameter formShowParameter = ShowFormHelper.createShowListForm(logFormId, false, 2, false);
        formShowParameter.setCustomParam("batchId", batchId);
        formShowParameter.setCustomParam("sourceFieldKey",sourceFieldKey);
        // Appending the batch id to the parent page id gives each record's log list its own page
        // id.
        formShowParameter.setPageId(plugin.getView().getPageId() + "&" + batchId);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, logFormId));
        plugin.getView().showForm(formShowParameter);
    }
}
