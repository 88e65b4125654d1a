/*
 * Drives the edit form of a distribution scheme. The header holds a source model, and an entry
 * grid holds target rows, each naming a tenant, a target model and a target business model. After
 * binding, the form shows the business model name and derives each row's progress from scheme
 * record rows that share the form's batchId; that progress also decides which row operations are
 * hidden. Clicks on the business model and target number fields open lookup lists, and their close
 * callbacks, keyed by the field key, write the chosen id, number and name back to the clicked row.
 * Row operations (log, cancel, retry, delete, add) are checked or handled here, and retry and
 * cancel end by recomputing progress.
 */
package kd.epm.epbs.formplugin.erp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.erp.bean.McSchemeBean;
import kd.epm.epbs.business.erp.bean.McSchemeRecordBean;
import kd.epm.epbs.business.erp.bean.McSchemeTarSelectBean;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;
import kd.epm.epbs.business.erp.enums.McSchemeRecordStatusEnum;
import kd.epm.epbs.business.erp.enums.McSchemeTarStatusEnum;
import kd.epm.epbs.business.erp.service.ErpMcToDoListHepler;
import kd.epm.epbs.business.erp.service.McSchemeNoticeService;
import kd.epm.epbs.business.erp.service.McSchemeRecordService;
import kd.epm.epbs.business.erp.service.McSchemeService;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppDatasetEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.user.EmptyDefaultUserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.erp.log.ErpMcExcuteDetailLogHelper;

public class EpbsMcDisSchemeFormPlugin extends AbstractBaseListPlugin implements BeforeF7SelectListener {

    /**
     * Field and callback key of the target business model number. tarNumberCloseBack cuts its
     * trailing "num" to reach the sibling id and name fields.
     */
    public static final String TAR_BIZMODEL_NUM="tarbizmodelnum";
    /**
     * Field and callback key of the target model number, cut in the same way to reach "tarmodel"
     * and "tarmodelname".
     */
    public static final String TAR_MODEL_NUM="tarmodelnum";
    public static final String ENTRYENTITY="entryentity";
    public static final String BIZ_MODEL_TEXT = "bizmodeltext";
    public static final String BIZ_MODEL = "bizmodel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These three fields open custom lookup lists on click instead of a standard F7, so their
        // clicks must reach click().
        this.addClickListeners(BIZ_MODEL_TEXT, TAR_MODEL_NUM, TAR_BIZMODEL_NUM);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Business model text first, then row progress. Both writes would otherwise mark a freshly
        // loaded form as modified, so the dirty flag is cleared at the end.
        setBizModelText();
        setTarListProcess();
        this.getView().updateView(ENTRYENTITY);
        this.getModel().setDataChanged(false);
    }

    /**
     * Recomputes the "process" column of every target row and hides the row operations that do not
     * fit that state.
     */
    protected void setTarListProcess() {
        QFilter qFilter=new QFilter("batchId","=",this.getModel().getValue("batchId"));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epbs_mc_scheme_record", "tarmodel,status",qFilter.toArray());
        // Records are keyed by target model alone, keeping the first one on duplicates. Two rows
        // with the same target model but different business models therefore show the same status.
        Map<Long,DynamicObject> recordMap=dynamicObjects.stream().collect(Collectors.toMap(o->o.getLong("tarmodel"),o->o,(o1,o2)->o1));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        EntryGrid entryGrid=(EntryGrid)getControl(ENTRYENTITY);
        for(int i=0;i<entryEntity.size();i++){
            DynamicObject dynamicObject=entryEntity.get(i);
            DynamicObject recordDy=recordMap.get(dynamicObject.getLong("tarmodel"));
            // Despite its name, this list holds the items passed to hideOperateItems, so every key
            // added here is hidden on that row.
            List<String> showOperations=new ArrayList<>(2);
            // A row with no matching record, such as a target that has never been distributed,
            // stays WAIT.
            McSchemeTarStatusEnum status=McSchemeTarStatusEnum.WAIT;
            if(recordDy!=null){
                status= McSchemeTarStatusEnum.getByRecordStatus(recordDy.getString("status"));
            }
            dynamicObject.set("process",status.getNumber());
            // Retry notice stays visible only after a failed distribution. In any other state it
            // is added to the hidden list.
            if(McSchemeTarStatusEnum.DISTRUBATE_FAIL!= status){
                showOperations.add("retrynotice");
            }
            // Cancel distribution is visible only while the target waits to receive or has failed,
            // the same two states that doCancelDistribute accepts.
            if(!Arrays.asList(McSchemeTarStatusEnum.WAIT_RECEIVE,McSchemeTarStatusEnum.DISTRUBATE_FAIL).contains(status)){
                showOperations.add("canceldistribute");
            }
            entryGrid.hideOperateItems("operation",i,showOperations);
        }
        this.getModel().setDataChanged(false);
    }

    protected void setBizModelText() {
        String bizModelEntityName = getBizModelEntityName();
        if (bizModelEntityName != null) {
            // Looks up the display name of the stored business model id in the entity matching the
            // app type. When the app type maps to no entity, the text is left as it is.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(bizModelEntityName, "name", new QFilter("id", "=", this.getModel().getValue(BIZ_MODEL)).toArray());
            if (dynamicObject != null) {
                this.getModel().setValue(BIZ_MODEL_TEXT, dynamicObject.getString("name"));
            }
        }
    }

    /**
     * Maps the app type to the entity that holds its business models: EB to eb_businessmodel and
     * EMR to emr_businessdomain. Any other value, including null, gives null, and callers then
     * skip the lookup.
     */
    protected String getBizModelEntityName() {
        Object appType = this.getModel().getValue("apptype");
        String formId = null;
        if (Objects.equals(appType, AppTypeEnum.EB.getAppNum())) {
            formId = "eb_businessmodel";
        }else if (Objects.equals(appType, AppTypeEnum.EMR.getAppNum())) {
            formId = "emr_businessdomain";
        }
        return formId;
    }

    @Override
    public UserMemoryBean initUserMemoryBean(){
        return new EmptyDefaultUserMemoryBean();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Changing the source model resets everything that depends on it. See modelChange.
        if("model".equals(name)){
            this.modelChange();
        }else if("tenant".equals(name)){
            // A new tenant invalidates the chosen target model, so its number, id and name are
            // cleared together.
            this.getModel().setValue(TAR_MODEL_NUM,null);
            this.getModel().setValue("tarmodel",null);
            this.getModel().setValue("tarmodelname",null);
        }else if(TAR_MODEL_NUM.equals(name)){
            // The id and name are cleared only when the number itself was emptied. A chosen number
            // is followed by tarNumberCloseBack, which writes the id and name. The target business
            // model always belongs to a target model, so it is reset on any change.
            if(StringUtils.isEmpty(Objects.toString(this.getModel().getValue(TAR_MODEL_NUM), ""))){
                this.getModel().setValue("tarmodel",null);
                this.getModel().setValue("tarmodelname",null);
            }
            this.getModel().setValue("tarbizmodel",null);
            this.getModel().setValue(TAR_BIZMODEL_NUM,null);
            this.getModel().setValue("tarbizmodelname",null);
        }else if(TAR_BIZMODEL_NUM.equals(name)){
            // Same rule one level down: emptying the business model number also drops its id and
            // name.
            if (StringUtils.isEmpty(Objects.toString(this.getModel().getValue(TAR_BIZMODEL_NUM), ""))) {
                this.getModel().setValue("tarbizmodel",null);
                this.getModel().setValue("tarbizmodelname",null);
            }
        }
    }

    protected void modelChange() {
        DynamicObject modelDy = (DynamicObject)this.getModel().getValue("model");
        if (modelDy != null) {
            String srcAppNum = modelDy.getString("srcappnum");
            // The app type is derived from the source model's source app number, and it later
            // selects the business model entity and the single-target rule.
            AppTypeEnum commonAppNum = AppUtils.getCommonAppNum(srcAppNum);
            this.getModel().setValue("apptype", commonAppNum.getAppNum());
        } else {
            this.getModel().setValue("apptype", null);
        }
        this.getModel().setValue(BIZ_MODEL_TEXT, null);
        // The business model is reset and every target row is deleted, since all of them were
        // chosen relative to the previous source model.
        this.getModel().setValue(BIZ_MODEL, 0L);
        this.getModel().deleteEntryData(ENTRYENTITY);
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        try {
            if(BIZ_MODEL_TEXT.equals(key)){
                bizModelClick();
            }else if(TAR_MODEL_NUM.equals(key)){
                tarModelClick();
            }else if(TAR_BIZMODEL_NUM.equals(key)){
                tarBizModelClick();
            }
        }catch (KDBizException e){
            this.getView().showTipNotification(e.getMessage());
        }
    }

    @Override
    public long getModelId(){
        // Zero means no source model is chosen. Lookups that rely on it stop here with a message,
        // which click() turns into a tip.
        long modelId = super.getModelId();
        if (modelId == 0L) {
            throw new KDBizException(ResManager.loadKDString("请选择源体系。", "EpbsMcDisSchemeFormPlugin_1", "epm-epbs-formplugin", new Object[0]));
        }
        return modelId;
    }

    /**
     * Index of the first selected grid row. The grid must have a selected row, because the array
     * is read at index 0 without a check.
     */
    protected int clickRowRecord(){
        EntryGrid control = (EntryGrid) getControl(ENTRYENTITY);
        return control.getSelectRows()[0];
    }

    protected void tarModelClick(){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // Excludes from the target list every model already used on this form, every id that
        // McSchemeService returns for the app type, and the source model itself. Id 0 comes from
        // rows without a target and is removed so the filter holds real ids only.
        Set<Long> tarModelIdSet= entryEntity.stream().map(o->o.getLong("tarmodel")).collect(Collectors.toSet());
        tarModelIdSet.addAll(McSchemeService.getInstance().getAllTarModelIdSet((String)this.getModel().getValue("apptype")));
        tarModelIdSet.remove(0L);
        tarModelIdSet.add(getModelId());
        QFilter qFilter = new QFilter("id", "not in", tarModelIdSet);
        String caption = ResManager.loadKDString("目标体系列表", "EpbsMcDisSchemeFormPlugin_2", "epm-epbs-formplugin", new Object[0]);
        openTarForm(TAR_MODEL_NUM, "epbs_model", qFilter, caption);
    }

    protected void tarBizModelClick(){
        // A target business model can only be chosen after the row's target model, because the
        // list is filtered by that model id.
        long tarModelId=(Long)this.getModel().getValue("tarmodel", clickRowRecord());
        if(tarModelId==0){
            throw new KDBizException(ResManager.loadKDString("请选择目标体系编码。",
                    "EpbsMcDisSchemeFormPlugin_3", "epm-epbs-formplugin",new Object[0]));
        }
        // The business model entity comes from the source model's app, so target business models
        // are listed from the same kind of entity as the source.
        String bigModelEntity = AppDatasetEnum.getByNumber(ModelCacheHelper.getModel(getModelId()).getSrcAppNum()).getBigModelEntity();
        String caption = ResManager.loadKDString("目标业务模型列表", "EpbsMcDisSchemeFormPlugin_4", "epm-epbs-formplugin", new Object[0]);
        openTarForm(TAR_BIZMODEL_NUM, bigModelEntity, new QFilter("model", "=", tarModelId), caption);
    }

    private void openTarForm(String key,String formId, QFilter qf, String caption) {
        // Every target lookup runs inside the selected row's tenant, so the tenant must be set
        // first. The field key is passed as the callback id so the result can be routed back to
        // the field.
        Long tenantId = (Long)this.getModel().getValue("tenant_id", clickRowRecord());
        if(tenantId==0L){
            throw new KDBizException(ResManager.loadKDString("请选择目标体系所在租户。", "EpbsMcDisSchemeFormPlugin_5", "epm-epbs-formplugin", new Object[0]));
        }
        String srcAppNum = ModelCacheHelper.get(this.getModelId()).getModel().getSrcAppNum();
        EpbsMcTarF7Helper.open(formId,srcAppNum,qf,tenantId,this,new CloseCallBack(this,key),caption);
    }


    protected void bizModelClick(){
        ListShowParameter listShowParameter = new ListShowParameter();
        String formId = getBizModelEntityName();
        // Without an app type that maps to a business model entity, the click does nothing.
        if (formId != null) {
            listShowParameter.getListFilterParameter().getQFilters().add(
                    new QFilter("model", "=", getModelId()));
            listShowParameter.setBillFormId(formId);
            listShowParameter.setLookUp(true);
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("960px");
            css.setHeight("580px");
            listShowParameter.getOpenStyle().setInlineStyleCss(css);
            FormConfig formConfig = FormMetadataCache.getListFormConfig(formId);
            // Uses the F7 list form configured for the entity when one exists, and otherwise opens
            // the entity form id itself.
            listShowParameter.setFormId(formConfig == null ? formId : formConfig.getF7ListFormId());
            listShowParameter.setF7Style(0);
            listShowParameter.setMultiSelect(false);
            listShowParameter.setShowTitle(false);
            listShowParameter.setHasRight(true);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "bizModelClose"));
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Routes each lookup or child form result by the action id given when it was opened.
        if("bizModelClose".equals(actionId)){
            bizModelClose((ListSelectedRowCollection)closedCallBackEvent.getReturnData());
        }else if(TAR_MODEL_NUM.equals(actionId) || TAR_BIZMODEL_NUM.equals(actionId)){
            tarNumberCloseBack(actionId,(ListSelectedRowCollection)closedCallBackEvent.getReturnData());
        }else if("scheme_info_edit".equals(actionId)){
            // After the scheme info editor closes, this form closes too.
            schemeInfoEditClose();
        } else if("execute".equals(actionId)){
            Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
            // After an execute run, progress is recomputed from the new records.
            ErpDisSchemeFormExecuteUtil.executeCloseCallback(this.getView(),returnData,()-> setTarListProcess());
        }

    }

    protected void schemeInfoEditClose() {
        getView().close();
    }

    protected void tarNumberCloseBack(String actionId,ListSelectedRowCollection returnData) {
        if(!CollectionUtils.isEmpty(returnData)){
            ListSelectedRow selectedRow=returnData.get(0);
            // Drops the trailing "num" from the action id: "tarmodelnum" gives "tarmodel" and
            // "tarbizmodelnum" gives "tarbizmodel". The id, number and name are then written to
            // fields with that prefix.
            String key = actionId.substring(0, actionId.length()-3);
            // The row is read again when the lookup closes, so it relies on the same row still
            // being selected as when the lookup opened.
            int row = clickRowRecord();
            this.getModel().setValue(key, selectedRow.getPrimaryKeyValue(),row);
            this.getModel().setValue(key+"num", selectedRow.getNumber(),row);
            this.getModel().setValue(key+"name", selectedRow.getName(),row);
        }
    }

    public void bizModelClose(ListSelectedRowCollection returnData){
        if(!CollectionUtils.isEmpty(returnData)){
            ListSelectedRow selectedRow=returnData.get(0);
            String name = selectedRow.getName();
            Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
            this.getModel().setValue(BIZ_MODEL,primaryKeyValue);
            // A business model without a name still gets the text "default", so the field is never
            // left blank after a choice.
            if(name==null){
                name="default";
            }
            this.getModel().setValue(BIZ_MODEL_TEXT,name);
        }
    }

    @Override
    public ModelF7ParamContext getModelF7Param() {
        // The source model picker lists only models the user manages, restricted to the CM, BGMD
        // and EMR app types.
        ModelF7ParamContext ctx = ModelListHelper.createTempModelF7Ctx(this.getView().getFormShowParameter());
        ctx.setOnlyManager();
        ctx.setQueryAppTypes(Arrays.asList(AppTypeEnum.CM, AppTypeEnum.BGMD,AppTypeEnum.EMR));
        return ctx;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        // Each handled key is either checked before the platform runs it or, for the log and
        // cancel operations, run here in full.
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey=formOperate.getOperateKey();
        if("deleteentry".equals(operateKey)){
            beforeDeleteEntry(args);
        }else if(("copyentryrow".equals(operateKey) || "newentry".equals(operateKey))){
            this.beforeNewEntry(args);
        }else if("showtarlog".equals(operateKey)){
            showTarLog(args);
        }else if("canceldistribute".equals(operateKey)){
            doCancelDistribute(args);
        }
    }

    /**
     * Scheme records for one target row: same batch, target model, target business model and
     * tenant, with status and message.
     */
    protected DynamicObjectCollection queryRecord(Long batchId, Long tenantId, Long tarModelId, Long tarBizModelId) {
        QFilter qFilter=new QFilter("batchId","=",batchId);
        qFilter.and("tarmodel","=",tarModelId);
        qFilter.and("tarbizmodel","=",tarBizModelId);
        qFilter.and("tenant","=",tenantId);
        return QueryServiceHelper.query("epbs_mc_scheme_record", "tarmodel,status,msg",qFilter.toArray());
    }

    private void showTarLog(BeforeDoOperationEventArgs args){
        // Opening logs is done here, so the platform operation itself is cancelled.
        args.setCancel(true);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entryEntity.get(selectRow);
            // Rows without an id are unsaved and cannot have records, so they are skipped.
            if (dynamicObject.getLong("id") != 0L) {
                DynamicObjectCollection dys = queryRecord((Long) this.getModel().getValue("batchId"), dynamicObject.getLong("tenant_id"), dynamicObject.getLong("tarmodel"), dynamicObject.getLong("tarbizmodel"));
                if (CollectionUtils.isEmpty(dys)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前目标记录还无执行日志。",  "EpbsMcDisSchemeFormPlugin_9", "epm-epbs-formplugin", new Object[0]));
                    // The first saved row without records ends the whole loop, so later selected
                    // rows are not examined.
                    return;
                }
                for (DynamicObject dy : dys) {
                    McSchemeRecordStatusEnum status = McSchemeRecordStatusEnum.getStatus(dy.getString("status"));
                    // Failed records show their stored message. Fully or partly received ones open
                    // the detailed execution log. Waiting and running ones only show their state.
                    if(McSchemeRecordStatusEnum.isFail(status.getNumber())) {
                        this.getView().showMessage(dy.getString("msg"));
                    } else if ((status == McSchemeRecordStatusEnum.ALL_RECEIVE) || (status == McSchemeRecordStatusEnum.PORTION_RECEIVE)) {
                        McSchemeTarSelectBean bean = new McSchemeTarSelectBean(dynamicObject);
                        ErpMcExcuteDetailLogHelper.openShow(getPlugin(), (Long) this.getModel().getDataEntity().getPkValue(), bean);
                    } else {
                        if (status == McSchemeRecordStatusEnum.WAIT_RECEIVE) {
                            this.getView().showTipNotification(ResManager.loadKDString("当前目标记录处于待接收状态，无执行日志。",  "EpbsMcDisSchemeFormPlugin_10", "epm-epbs-formplugin", new Object[0]));
                        } else {
                            this.getView().showMessage(ResManager.loadKDString("当前目标记录处于分发执行中。",  "EpbsMcDisSchemeFormPlugin_11", "epm-epbs-formplugin", new Object[0]));
                        }
                    }
                }

            }
        }
    }

    private void doCancelDistribute(BeforeDoOperationEventArgs args) {
        // The cancel is done here against the records, so the platform operation is cancelled.
        args.setCancel(true);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        if(null==selectRows||selectRows.length==0){
            return;
        }
        // Only the first selected row is cancelled, even when several are selected.
        int index=selectRows[0];
        DynamicObject dynamicObject=entryEntity.get(index);
        // Cancelling is allowed only while the row waits to receive or has failed. These are the
        // same states in which setTarListProcess leaves the operation visible.
        if(!Arrays.asList(McSchemeTarStatusEnum.WAIT_RECEIVE.getNumber(),McSchemeTarStatusEnum.DISTRUBATE_FAIL.getNumber()).contains(dynamicObject.getString("process"))){
            this.getView().showTipNotification(ResManager.loadKDString("当前状态不允许取消分发。",  "EpbsMcDisSchemeFormPlugin_12", "epm-epbs-formplugin", new Object[0]));
        }else{
            Long batchId=(Long)this.getModel().getValue("batchId");
            Long tarModel=dynamicObject.getLong("tarmodel");
            Long tarbizmodel=dynamicObject.getLong("tarbizmodel");

            // The scheme id is the primary key the form was opened with.
            Long schemeId=(Long)((BaseShowParameter)this.getView().getFormShowParameter()).getPkId();
            McSchemeBean mcSchemeBean = McSchemeService.getInstance().queryOne(schemeId);
            // 更新通知状态
            QFilter qf = new QFilter("batchid", "=", batchId);
            qf.and("tarmodel", "=", tarModel);
            qf.and("tarbizmodel", "=", tarbizmodel);
            List<McSchemeRecordBean> mcSchemeRecordBeans = McSchemeRecordService.getInstance().queryList(qf);
            if (!mcSchemeRecordBeans.isEmpty()) {
                // The notice is set to CANCEL using the first matching record. When no record
                // matches, only the record status update below runs.
                McSchemeNoticeService.getInstance().noticeUpdateStatusByTenantId(mcSchemeBean,mcSchemeRecordBeans.get(0),McSchemeNoticeStatusEnum.CANCEL);
            }
            McSchemeRecordService.getInstance().updateCancelStatusByChildTenant(batchId, tarModel, tarbizmodel);

            // 通知状态校验通过后删除待办
            if(McSchemeNoticeService.getInstance().checkNoticeStatus(schemeId,batchId,tarModel,tarbizmodel)){
                ErpMcToDoListHepler.deleteMcToDoList(schemeId,batchId);
            }

            // Refreshes progress so the row shows its new status and its operations are hidden
            // again to match.
            this.setTarListProcess();
            this.getView().showSuccessNotification(ResManager.loadKDString("取消分发成功",  "EpbsMcDisSchemeFormPlugin_30", "epm-epbs-formplugin", new Object[0]));
        }

    }

    protected void beforeNewEntry(BeforeDoOperationEventArgs args){
        // A budget (EB) scheme accepts one target only. Adding or copying a row is refused once
        // the grid holds any row.
        if(Objects.equals(this.getModel().getValue("apptype"),AppTypeEnum.EB.getAppNum())
                && !this.getModel().getEntryEntity(ENTRYENTITY).isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("预算体系只能设置一个接收目标。",  "EpbsMcDisSchemeFormPlugin_6", "epm-epbs-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    protected void beforeDeleteEntry(BeforeDoOperationEventArgs args){
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        for(int selectRow:selectRows){
            DynamicObject dynamicObject=entryEntity.get(selectRow);
            // Unsaved rows can always be removed.
            if(dynamicObject.getLong("id")==0){
                continue;
            }
            // A saved row can be deleted only while still in WAIT and editable. Each blocked row
            // shows its own tip with a 1-based number, so grid index 2 is reported as row 3.
            // Cancel stays set once any row fails.
            if(!McSchemeTarStatusEnum.WAIT.getNumber().equals(dynamicObject.getString("process"))){
                args.setCancel(true);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行存在分发记录，不允许删除。", "EpbsMcDisSchemeFormPlugin_7", "epm-epbs-formplugin", new Object[0]),selectRow+1));
            }else if(!dynamicObject.getBoolean("iscanedit")){
                args.setCancel(true);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行存在业务配置记录，不允许删除。", "EpbsMcDisSchemeFormPlugin_8", "epm-epbs-formplugin", new Object[0]), selectRow + 1));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Follow-up steps run only when the operation succeeded.
        if(operationResult!=null&&operationResult.isSuccess()){
            String operateKey= afterDoOperationEventArgs.getOperateKey();
            if("retrynotice".equals(operateKey)){
                retryDistribution();
            }
            else if("save".equals(operateKey)){
                // After a save started from the scheme list page, the scheme config form is opened
                // in that parent for the saved id. The editor closes after every successful save.
                IFormView parentView=getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
                if(parentView instanceof ListView){
                    ListShowParameter billShowParameter = (ListShowParameter)parentView.getFormShowParameter();
                    if(billShowParameter.getBillFormId().equals("epbs_mc_disscheme")){
                        ErpMcSchemeFormHelper.showSchemeConfigForm(getView().getParentView(), LongUtil.toLong(this.getModel().getValue("id")),EpbsMcDisSchemeListPlugin.class.getName());
                    }
                }
                getView().close();
            }
        }
    }

    protected void retryDistribution() {
        try{
            // Depending on checkStatus2AllDistribute for this scheme id, either the whole scheme
            // is run again or only the target given by the tenant, target model and target
            // business model values. Both callbacks use "execute", so closedCallBack refreshes
            // progress after the run.
            if(McSchemeRecordService.getInstance().checkStatus2AllDistribute(getLongValue("id"))){
                // 重新执行整个方案
                ErpDisSchemeFormExecuteUtil.execute(Collections.singletonList(getLongValue("id")),getView(),new CloseCallBack(this, "execute"));
            }else{
                // 仅重新执行当前目标
                ErpDisSchemeFormExecuteUtil.executeTarTask(getLongValue("id"), getLongValue("tenant_id"),getLongValue("tarmodel"),getLongValue("tarbizmodel"),getView(),new CloseCallBack(this, "execute"));
            }
        }catch (Exception e){
            // Any failure while starting the run is shown as a tip and leaves the form open.
            this.getView().showTipNotification(e.getMessage());
        }
    }
}
