/*
 * Base list plugin for scheme execution records. It narrows the list to the scheme id passed in
 * the form custom parameter "schemeId". When the "bar_log" toolbar item is clicked, it opens a log
 * list for one selected record. Row selection goes through getSelectRowId, which shows a tip and
 * yields 0 when no row or several rows are selected, so callers treat 0 as "stop". The log form id
 * comes from the custom parameter "logFormId".
 */
package kd.epm.epbs.formplugin.erp.up;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/**
 * @Description 执行记录列表插件的基类
 */
public class AbstractErpMcRptSchemeExecRecordListPlugin extends AbstractBaseListPlugin {

    protected Long getSchemeId() {
        return IDUtils.toLong(getFormCustomParam("schemeId"));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The scheme filter is added only when IDUtils judges the custom parameter's id to be
        // non-null; otherwise the list is not narrowed by scheme.
        if (IDUtils.isNotNull(getSchemeId())) {
            e.getQFilters().add(new QFilter("scheme_id","=", getSchemeId()));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (itemKey.equals("bar_log")) { //查看日志
            openLogForm();
        }
    }

    public String getLogFormId() {
        return (String) getView().getFormShowParameter().getCustomParam("logFormId");
    }

    public void openLogForm() {
        Long selectRowId = getSelectRowId();
        // 未选中或多选时已提示，不再打开日志
        if (selectRowId == 0L) {
            return;
        }
        ErpMcUpHepler.openListForm(selectRowId, "", getLogFormId(), this);
    }

    protected Long getSelectRowId() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)){
            getView().showTipNotification(ResManager.loadKDString("请选择记录。", "AbstractErpMcRptSchemeExecRecordListPlugin_1", "epm-epbs-formplugin"));
            return 0L;
        }
        if (selectedRows.size() > 1){
            getView().showTipNotification(ResManager.loadKDString( "该操作不支持多选。", "AbstractErpMcRptSchemeExecRecordListPlugin_2", "epm-epbs-formplugin"));
            return 0L;
        }
        // Exactly one row is selected at this point, and its primary key is converted to a Long.
        return IDUtils.toLong2(getSelectedRows().get(0).getPrimaryKeyValue());
    }

    protected void refresh() {
        BillList billList = getBillList();
        billList.refresh();
    }

}
