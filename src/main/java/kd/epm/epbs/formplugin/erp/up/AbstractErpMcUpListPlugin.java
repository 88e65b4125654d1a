/*
 * Base list plugin for reporting schemes. It restricts rows to the models that the ERP model F7
 * context marks as effective and lets subclasses read one selected scheme id. When a form closes
 * with action id "syncTask", it hands the return data to ErpDisSchemeFormExecuteUtil. The context
 * built by getModelF7Param feeds the model filter in setFilter.
 */
package kd.epm.epbs.formplugin.erp.up;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.erp.ErpDisSchemeFormExecuteUtil;

/**
 * @Description 数据上报方案列表插件的基类
 */
public abstract class AbstractErpMcUpListPlugin extends AbstractBaseListPlugin {

    @Override
    protected F7ParamContext getModelF7Param() {
        // A new context is built from the current form's show parameters on each call, with the
        // report-scheme flag set.
        return ModelListHelper.createTempModelF7Ctx2Erp(getView().getFormShowParameter()).setRptScheme(true);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter("model", "in", getModelF7Param().getEffectiveModelIds()));
    }

    protected Long getSelectSchemeId() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            getView().showTipNotification(ResManager.loadKDString("请选择记录。", "AbstractErpMcUpListPlugin_1", "epm-epbs-formplugin"));
            // 0 means there is no usable selection after the tip has been shown, and callers check
            // for it.
            return 0L;
        }
        if (selectedRows.size() > 1){
            getView().showTipNotification(ResManager.loadKDString( "该操作不支持多选。", "AbstractErpMcUpListPlugin_2", "epm-epbs-formplugin"));
            return 0L;
        }
        return IDUtils.toLong2(getSelectedRows().get(0).getPrimaryKeyValue());
    }

    protected void refresh() {
        BillList billList = getBillList();
        billList.refresh();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if ("syncTask".equals(event.getActionId())) {
            // The sync task form's return data is cast to a map, and any other type fails this
            // cast.
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            ErpDisSchemeFormExecuteUtil.executeCloseCallback(getView(), returnData);
        }
    }
}
