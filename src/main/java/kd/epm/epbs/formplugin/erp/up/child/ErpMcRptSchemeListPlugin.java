/*
 * Drives the report scheme list. The upload button opens the dimension-range form, whose close
 * callback then starts an execution job, and the record button opens the execution record list for
 * the selected scheme. Deleting is blocked when any selected scheme is enabled or already has
 * execution records, and the list refreshes after other callbacks and after a successful enable or
 * disable.
 */
package kd.epm.epbs.formplugin.erp.up.child;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.erp.up.AbstractErpMcUpListPlugin;

public class ErpMcRptSchemeListPlugin extends AbstractErpMcUpListPlugin {

    @Override
    public void itemClick (ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Both buttons act on getSelectSchemeId(); the helper returns early when no scheme is
        // selected.
        if (itemKey.equals("bar_up")) {
            ErpMcRptSchemeHelper.openBizAppDimRangeForm(this, getSelectSchemeId());
        } else if (itemKey.equals("bar_record")) {
            ErpMcRptSchemeHelper.openExecuteRecordForm(getSelectSchemeId(), getExecuteFormId(), this);
        }
    }

    /**
     * Bill form id of the execution record list; a subclass can override it to show a different
     * record form.
     */
    protected String getExecuteFormId () {
        return "epbs_mc_rpt_execrecord";
    }

    @Override public void closedCallBack (ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Only the range form's callback with non-empty return data starts a job, and it returns
        // without refreshing. The job form's "syncTask" callback, any other callback, and a range
        // form closed with no data all refresh the list.
        if (event.getActionId().equals(ErpMcRptSchemeHelper.UP_CLOSE_CALLBACK_KEY)) {
            //维度范围设置的回调
            String returnData = (String) event.getReturnData();
            if (StringUtils.isNotEmpty(returnData)) {
                //弹框
                ErpMcRptSchemeHelper.execute(getSelectSchemeId(), (String) event.getReturnData(), getView(), new CloseCallBack(this, "syncTask"));
                return ;
            } else {
                refresh();
            }
        } else {
            refresh();
        }

    }

    @Override public void beforeDoOperation (BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // For a delete, if even one selected scheme has execution records or is enabled, the whole
        // operation is cancelled; an empty selection skips the check.
        if (args.getSource() instanceof Delete) {
            if (CollectionUtils.isNotEmpty(listSelectedData)) {
                Set<Object> ids = listSelectedData.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toSet());
                if (QueryServiceHelper.exists("epbs_mc_rpt_execrecord", new QFilter("scheme_id", "in", ids).toArray())
                    || QueryServiceHelper.exists("epbs_mc_rptscheme", new QFilter("id", "in", ids).and("enable", "=", "1").toArray())) {
                    args.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("已启用或数据上传过的方案不允许删除。", "ErpMcRptSchemeListPlugin_1", "epm-epbs-formplugin", new Object[]{}));
                }
            }
        }
    }
    @Override public void afterDoOperation (AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Refreshes after enable or disable only when at least one row succeeded; a fully failed
        // operation leaves the list as it is.
        if (operateKey.equals("donothing_enable") || e.getOperateKey().equals("donothing_disable")) {
            if (e.getOperationResult() != null && !e.getOperationResult().getSuccessPkIds().isEmpty()) {
                getView().invokeOperation("refresh");
            }
        }
    }


}
