/*
 * Drives the list of receive batches. bar_rec opens the receive form, and closing it with return
 * data starts execution for the selected rows. bar_retry, bar_cancel and bar_finish first check
 * the stored status through validateBase. Retry then starts the job directly, while cancel and
 * finish ask for confirmation and run the helper in confirmCallBack, which always refreshes the
 * list. The list's data provider adds modifytime to the query so that setFilter and packageData
 * can stand it in for the receive time of processed records.
 */
package kd.epm.epbs.formplugin.erp.up.master;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.erp.report.enums.McRecSchemeStatusEnum;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.formplugin.erp.up.AbstractErpMcUpListPlugin;
import kd.epm.epbs.formplugin.erp.up.ErpMcUpHepler;

/**
  * @Description： ERP-主集团接收方案列表插件
 */
public class ErpMcRecSchemeListPlugin extends AbstractErpMcUpListPlugin {


    @Override
    protected F7ParamContext getModelF7Param(){
        return ModelListHelper.createTempModelF7Ctx2Erp(this.getView().getFormShowParameter());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Every branch returns quietly when getSelectSchemeId gives 0, which the code treats as no
        // usable selection.
        if(itemKey.equals("bar_rec")){
            Long selectSchemeId = this.getSelectSchemeId();
            if(selectSchemeId==0L){
                return;
            }
            this.openBillInfoForm(selectSchemeId);
        }else if("bar_retry".equals(evt.getItemKey())){
            Long selectSchemeId = this.getSelectSchemeId();
            if(selectSchemeId==0L){
                return;
            }
            //仅支持接收异常的记录
            if (!validateRetryReceive())return;
            // Retry has no confirmation step; when the job form closes, control returns here with
            // action id syncTask.
            ErpMcRecSchemeHelper.reTryExecute(this.getSelectSchemeId(),this.getView(),new CloseCallBack(this,"syncTask"));
        }else if("bar_cancel".equals(evt.getItemKey())){
            Long selectSchemeId = this.getSelectSchemeId();
            if(selectSchemeId==0L){
                return;
            }
            // Validation runs before the confirm box, so a status mismatch shows a tip and no
            // confirmation is asked.
            if (!validateCancelReceive())return;

            this.getView().showConfirm(ResManager.loadKDString("是否需要取消接收，请确认。","ErpMcRecSchemeListPlugin_5", "epm-epbs-formplugin",new Object[0]),
                    MessageBoxOptions.YesNo,new ConfirmCallBackListener("cancelrec_cbl",this));
        }else if("bar_finish".equals(evt.getItemKey())){
            Long selectSchemeId = this.getSelectSchemeId();
            if(selectSchemeId==0L){
                return;
            }
            if (!validateFinish())return;
            this.getView().showConfirm(ResManager.loadKDString("是否需要标记完成，请确认。","ErpMcRecSchemeListPlugin_4", "epm-epbs-formplugin",new Object[0]),
                    MessageBoxOptions.YesNo,new ConfirmCallBackListener("finish_cbl",this));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // Each filter item on rectime is rewritten to modifytime and ANDed with a status
        // restriction. For example, rectime >= X becomes modifytime >= X and status in (exception,
        // partial, all received), so waiting records drop out of any receive-time filter.
        List<QFilter> qFilters = e.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()){
            QFilter next = iterator.next();
            QFBuilder.iterator(next,filterItem->{
                if(filterItem.getProperty().equals("rectime")){
                    //待接收的无需过滤时间字段
                    filterItem.__setProperty("modifytime");
                    filterItem.and(new QFilter("status","in",Arrays.asList(McRecSchemeStatusEnum.EXCEPTION.getCode(),
                            McRecSchemeStatusEnum.PORTION_RECEIVE.getCode(),McRecSchemeStatusEnum.ALL_RECEIVE.getCode())));
                }
            });
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // For rows whose status code sorts after WAIT's code as a string, the rectime column shows
        // modifytime instead. The comparison is lexical on the codes, so which statuses qualify
        // depends on how those codes order.
        if(e.getColKey().equals("rectime")
                && e.getRowData().getString("status").compareTo(McRecSchemeStatusEnum.WAIT.getCode())>0){
            e.setFormatValue(e.getRowData().get("modifytime"));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        // The default hyperlink handling is cancelled, so only the branches below act; links on
        // other fields do nothing.
        args.setCancel(true);
        BillListHyperLinkClickEvent hcEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        Long id = (Long) hcEvent.getCurrentRow().getPrimaryKeyValue();
        if("totalcount".equals(fieldName) || "failcount".equals(fieldName)){
            // For the count columns, a record in exception status shows its stored info message
            // and no log list is opened.
            if(!linkShowRecExeception(id))return;
            this.openLogForm(id,fieldName);
        }else if("status".equals(fieldName)){
            this.refresh();
        }else if("number".equals(fieldName)){
            this.openBillInfoForm(id);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId){
            case "cancelrec_cbl":
                // Both actions run only on a Yes answer and use the current selection at callback
                // time, not at the time of the click.
                if(MessageBoxResult.Yes == e.getResult()){
                    ErpMcRecSchemeHelper.cancel(this.getSelectSchemeId(),this.getView());
                }
                break;
            case "finish_cbl":
                if(MessageBoxResult.Yes == e.getResult()){
                    ErpMcRecSchemeHelper.finish(this.getSelectSchemeId(), this.getView());
                }
                break;
            default:
                break;
        }
        // The refresh runs after every callback, including No answers and unknown ids.
        this.refresh();
    }

    public String getLogFormId(){
        // The log form id comes from the logFormId custom parameter passed when this list was
        // opened.
        return (String) this.getView().getFormShowParameter().getCustomParam("logFormId");
    }
    protected void openLogForm(Long id,String sourceFieldKey){
        // Passes the batch id and the clicked field key, totalcount or failcount, on to the shared
        // helper that opens the log list.
        ErpMcUpHepler.openListForm(id,sourceFieldKey,this.getLogFormId(),this);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The provider appends modifytime only when the select string does not already contain it,
        // which is a substring test. It registers the field as a String property with an empty
        // default on the return type, so each row's modifytime can be read in packageData.
        args.setListDataProvider(new ListDataProvider(){@Override
        public void setQueryBuilder(QueryBuilder queryBuilder) {
            String selectFields = queryBuilder.getSelectFields();
            if(!selectFields.contains("modifytime")) {
                queryBuilder.setSelectFields(selectFields + ",modifytime");
                DynamicObjectType returnEntityType = queryBuilder.getReturnEntityType();
                returnEntityType.registerSimpleProperty(new DynamicSimpleProperty("modifytime", String.class, ""));
            }
            super.setQueryBuilder(queryBuilder);
        }});
    }

    /**
     * The form id comes from the recFormId custom parameter and falls back to the list's bill form
     * id when empty. The id is set both as the primary key and as the batchId custom param.
     */
    protected void openBillInfoForm(Long id){
        String formId = this.getBillFormId();
        BaseShowParameter baseShowParameter =new BaseShowParameter();
        if(StringUtils.isEmpty(formId)){
            formId=this.getBillList().getBillFormId();
        }
        baseShowParameter.setCustomParam("batchId",id);
        baseShowParameter.setPkId(id);
        baseShowParameter.setCaption(ResManager.loadKDString("数据接收","ErpMcRecSchemeListPlugin_6","epm-epbs-formplugin",new Object[0]));
        baseShowParameter.setFormId(formId);
        // The page id joins the list page id, form id and batch id, so each batch gets its own
        // page id under this list.
        baseShowParameter.setPageId(this.getView().getPageId() + "&" + formId + "&"+ id);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "rec_handle"));
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(baseShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if("rec_handle".equals(event.getActionId())){
            Object returnData = event.getReturnData();
            if(returnData!=null){
                // Execution uses all selected ids from the list, not only the id whose form was
                // opened, and those ids go through check2Rec first.
                ErpMcRecSchemeHelper.execute(this.getSelectedIds(),this.getView(),new CloseCallBack(this, "syncTask"));
            }
        }
    }

    public String getBillFormId(){
        return (String) this.getView().getFormShowParameter().getCustomParam("recFormId");
    }


    private boolean validateRetryReceive(){
        // Retry is allowed only for records in exception status.
        List<String> recStatus = Collections.singletonList(McRecSchemeStatusEnum.EXCEPTION.getCode());
        return this.validateBase(recStatus,ResManager.loadKDString("仅支持接收异常的记录。","ErpMcRecSchemeListPlugin_3","epm-epbs-formplugin",new Object[0]));
    }
    private boolean validateCancelReceive(){
        // Cancel is allowed only for waiting or exception records, and the helper's cancel accepts
        // both of these.
        List<String> cancelStatus = Arrays.asList(McRecSchemeStatusEnum.WAIT.getCode(), McRecSchemeStatusEnum.EXCEPTION.getCode());
        return this.validateBase(cancelStatus,ResManager.loadKDString("仅支持待接收，接收异常的记录。","ErpMcRecSchemeListPlugin_1","epm-epbs-formplugin",new Object[0]));
    }
    private boolean validateFinish(){
        List<String> cancelStatus = Collections.singletonList(McRecSchemeStatusEnum.PORTION_RECEIVE.getCode());
        return this.validateBase(cancelStatus,ResManager.loadKDString("仅支持部分接收的记录。","ErpMcRecSchemeListPlugin_2","epm-epbs-formplugin",new Object[0]));
    }

    /**
     * Returns false without any message when nothing is selected or no row exists in
     * epbs_mc_recscheme. The tip with errmsg is shown only when the row exists but its status is
     * not in statusList.
     */
    private boolean validateBase(List<String> statusList,String errmsg){
        boolean result = false;
        Long selectRowId = this.getSelectSchemeId();
        if(selectRowId==0L){
            return false;
        }
        QFilter filter = new QFilter("id", "=", selectRowId);
        DynamicObject data = QueryServiceHelper.queryOne("epbs_mc_recscheme", "id,status", filter.toArray());
        if(data!=null) {
            String status = data.getString("status");
            if (statusList.contains(status)) {
                result = true;
            } else {
                this.getView().showTipNotification(errmsg);
            }
        }
        return result;
    }

    /**
     * Returns true, allowing the log list to open, unless the stored status is EXCEPTION. In that
     * case the stored info text is shown and false is returned. A missing row also yields true.
     */
    private boolean linkShowRecExeception(Long id){
        boolean result=true;
        QFilter filter = new QFilter("id", "=", id);
        DynamicObject data = QueryServiceHelper.queryOne("epbs_mc_recscheme", "id,info,status", filter.toArray());
        if(data!=null) {
            String status = data.getString("status");
            List<String> rptEx = Collections.singletonList(McRecSchemeStatusEnum.EXCEPTION.getCode());
            if (rptEx.contains(status)) {
                result = false;
                this.getView().showMessage(data.getString("info"));
            }
        }
        return result;
    }

}
