/*
 * Runs a management page with two linked lists: "billlistap" shows the business domains of the
 * current model, and "bismodellist" shows the business models of the domain whose id is kept in
 * the page cache under "domainId". A row click on the domain list calls refreshList, which checks
 * whether that domain has any model. It then shows either the empty "domainflex" panel or the
 * "modelflex" panel, and in the second case refreshes the model list. Add, edit and copy actions
 * open edit forms whose close-callback key tells closedCallBack whether to rebuild the domain list
 * or the model list. Enabling runs as a background job whose result comes back through
 * "enable_close" while the page-cache flag "syncEnableModel" is "1". Disabling runs at once; both
 * paths end in dealEnableResult.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.epbs.business.integratedmode.EpbsIntegratedModelHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelEnableTask;
import kd.epm.epbs.business.model.bizmodel.BizModelService;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class BizModelManagerListPlugin extends AbstractBaseListPlugin implements RowClickEventListener
        , ListRowClickListener{

    /**
     * Key of the domain list control. Some lines use the literal "billlistap" instead, so both
     * must change together.
     */
    private static final String BILLSTAP="billlistap";

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = (BillList) this.getControl("bismodellist");
        // The model list is narrowed only after refreshBismodellist has put a domain id into the
        // page cache. Before that, no domain filter and no ordering are added. The cached value is
        // a decimal string, so "0" (no domain selected) filters on domain id 0.
        billList.addSetFilterListener(evt -> {
            Object domainId = this.getView().getPageCache().get("domainId");
            if (domainId != null) {
                evt.addCustomQFilter(new QFilter("businessdomainid", "=", Long.parseLong((String) domainId)));
                evt.setOrderBy("createtime desc, id desc");
            }
        });

        BillList billlistap = (BillList) this.getControl("billlistap");
        // The domain list is always limited to the current model and shown oldest first; ties on
        // createtime are broken by id.
        billlistap.addSetFilterListener(evt -> {
            evt.addCustomQFilter(new QFilter("model", "=", getModelId()));
            evt.setOrderBy("createtime, id");
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click branches only on the multi, relation and union keys; the remaining registered keys
        // reach just super.click.
        addClickListeners(new String[]{"multiimageap","multiadd", "multiimageap_home","multiadd_home","relationimageap", "relationadd",
                "relationimageap_home","relationadd_home", "unionimageap", "unionadd", "unionimageap_home","unionadd_home",
                "btn_deldim","btn_editdim","btn_adddim","btn_adddim_label","btn_copydim"});
        BillList bismodellist = (BillList) this.getControl("bismodellist");
        // A hyperlink on a model row opens it for editing only if the user holds the fixed
        // permission item on "epbs_modelingmanager" for this app. Otherwise an error is shown and
        // nothing opens.
        bismodellist.addHyperClickListener(hyperLinkClickEvent -> {

            EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
            String appPkId = AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId()).getId();
            boolean permission = ModelPermHelper.checkPermission(getModelId(),appPkId, modelCache.getMetaDataEntity("epbs_modelingmanager"), "4=/MH2XXX62N");
            if(!permission) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“模型管理”的“模型编辑”权限，请联系管理员。",
                        "BizModelManagerListPlugin_2", "epm-epbs-formplugin", new Object[0]));
                return;
            }
            // The generic event is cast to BillListHyperLinkClickEvent to reach the clicked row's
            // primary key.
            Object primaryKeyValue = ((BillListHyperLinkClickEvent) hyperLinkClickEvent).getCurrentRow().getPrimaryKeyValue();
            this.showModelEdit(primaryKeyValue,false);
        });

        BillList billlistap = (BillList) this.getControl(BILLSTAP);
        billlistap.addListRowClickListener(this);
    }

    /**
     * Looks up only the "type" column of the model. "1" opens the edit form as a multidimensional
     * model under key "multiimageap"; any other value opens it as relational under
     * "relationimageap". Those keys come back as close-callback ids, so closing the form refreshes
     * the model list. If no row matches, nothing opens. The key must be a Long because of the
     * cast.
     */
    private void showModelEdit(Object primaryKeyValue,boolean isCopy) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(getMetaDataEntity(getView(), "epbs_bizmodel"), "type", new QFilter("id", "=", primaryKeyValue).toArray());
        if (dynamicObject != null) {
            String type = (String) dynamicObject.getString("type");
            if("1".equals(type)){
                showModelEdit(getMetaDataEntity(getView(), "epbs_datamodel_edit"), "multiimageap", (Long) primaryKeyValue, BizModelTypeEnum.MUITL,isCopy);
            }else{
                showModelEdit(getMetaDataEntity(getView(), "epbs_datamodel_edit"), "relationimageap", (Long) primaryKeyValue, BizModelTypeEnum.RELATION,isCopy);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new page starts with the model panel and its buttons hidden and the domain panel
        // shown, until a domain with models is selected.
        this.getView().setVisible(false, new String[]{"modelflex", "btn_enable", "baritemdel"});
        this.getView().setVisible(true, new String[]{"domainflex", "btn_adddomain", "btn_adddomain"});
        // The default model must be set first, because initDomainTree reads getModelId and does
        // nothing but toggle panels when it is 0.
        this.setDefaultModel();
        this.initDomainTree();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Selects the first domain row and fires a row click on it, so the model panel matches
        // that domain right after binding.
        BillList busBillList=(BillList)this.getControl(BILLSTAP);
        busBillList.selectRows(0,true);
        busBillList.entryRowClick(0);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // A cleared model is not allowed. The old value is written back inside beginInit/endInit
        // and the domain list is left as it was; any real change rebuilds the domain list.
        if ("model".equals(name)) {
            final DynamicObject newModel = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newModel == null) {
                final Object oldValue = e.getChangeSet()[0].getOldValue();
                this.getModel().beginInit();
                this.getModel().setValue("model", oldValue);
                this.getModel().endInit();
                return;
            }
            this.initDomainTree();
        }
    }

    /**
     * Takes the first selected domain row's key, e.g. key 1234 becomes "1234" and then 1234L. It
     * returns 0L when nothing is selected or the key text is not a number, and callers treat 0 as
     * "no domain".
     */
    protected Long getDomainId(){
        BillList busBillList=(BillList)this.getControl(BILLSTAP);
        ListSelectedRowCollection dys = busBillList.getSelectedRows();
        if(dys==null||dys.size()==0){
            return 0L;
        }

        try{
            ListSelectedRow listSelectedRow = dys.get(0);
            String focusNodeId = listSelectedRow.getPrimaryKeyValue().toString();
            return Long.parseLong(focusNodeId);
        }catch(NumberFormatException e){
            return 0L;
        }
    }

    /**
     * Even one model of the selected domain is enough to switch to the model panel. When there is
     * none, the domain panel is shown instead, and the cached "domainId" and the model list are
     * not touched.
     */
    private void refreshList(){
        //  获取业务域编号
        final Long domainId = this.getDomainId();
        final DynamicObject dynamicObject = QueryServiceHelper.queryOne(getMetaDataEntity(getView(), "epbs_bizmodel"), "id", new QFilter("businessdomainid", "=", domainId).toArray());
        if (dynamicObject == null) {
            this.getView().setVisible(true, new String[]{"domainflex"});
            this.getView().setVisible(false, new String[]{"modelflex", "btn_enable", "baritemdel"});
        } else {
            this.getView().setVisible(false, new String[]{"domainflex"});
            this.getView().setVisible(true, new String[]{"modelflex", "btn_enable", "baritemdel"});
            this.refreshBismodellist();
        }
    }

    /**
     * The selected domain is read before the selection is cleared, so the same domain can be
     * reselected after the refresh.
     */
    private void initDomainTree() {
        final Long modelId = this.getModelId();
        final Long domainId = this.getDomainId();
        // Model id 0 means no model is chosen, so the else branch only hides the model panel and
        // shows the domain panel.
        if (modelId != 0L) {
            BillList busBillList = (BillList)this.getControl(BILLSTAP);
            busBillList.clearSelection();
            busBillList.refresh();
            this.getView().updateView("billlistap");
            // The control is fetched again after updateView, so the row lookup works on the
            // refreshed list.
            busBillList=(BillList)this.getControl(BILLSTAP);
            boolean flag = true;
            if(domainId!=0L) {
                ListSelectedRowCollection currentListAllRowCollection = busBillList.getCurrentListAllRowCollection();
                if(currentListAllRowCollection!=null){
                    for (int i = 0; i < currentListAllRowCollection.size(); i++) {
                        ListSelectedRow listSelectedRow = currentListAllRowCollection.get(i);
                        Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                        // Long.equals matches only when the row key is a Long with the same value.
                        // A matched row is just selected, with no row click fired, so the model
                        // list is not rebuilt on this path.
                        if(domainId.equals(primaryKeyValue)){
                            busBillList.selectRows(i, true);
                            flag = false;
                            break;
                        }
                    }
                }
            }
            // If there was no prior domain or it is gone, row 0 is selected and clicked, which
            // runs listRowClick and then refreshList.
            if(flag){
                busBillList.selectRows(0, true);
                busBillList.entryRowClick(0);
            }
        } else {
            this.getView().setVisible(false, new String[]{"modelflex", "btn_enable", "baritemdel"});
            this.getView().setVisible(true, new String[]{"domainflex", "btn_adddomain", "btn_adddomain"});
        }
    }


    @Override
    public void click(EventObject evt) {

        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The "add" buttons pass a null id, so buildFormShowParameter leaves the form in ADDNEW
        // status. The key doubles as the close-callback id.
        if("multiimageap".equals(key)  ||   "multiadd".equals(key) ||
                "multiimageap_home".equals(key)  ||   "multiadd_home".equals(key) ){
            this.showModelEdit(getMetaDataEntity(getView(), "epbs_datamodel_edit"), key, null, BizModelTypeEnum.MUITL,false);
        }else if("relationimageap".equals(key)   ||   "relationadd".equals(key)  ||
                "relationimageap_home".equals(key)   ||   "relationadd_home".equals(key) ){
            this.showModelEdit(getMetaDataEntity(getView(), "epbs_datamodel_edit"), key, null, BizModelTypeEnum.RELATION,false);
        }else if("unionimageap".equals(key)   ||   "unionadd".equals(key)||
                "unionimageap_home".equals(key)   ||   "unionadd_home".equals(key)){
            // Union models open through the integrated-model helper with id 0L, the current model
            // and the selected domain.
            EpbsIntegratedModelHelper.openForm(this,0L, this.getModelId(), this.getDomainId());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Toolbar items: enable and disable act on the selected models, delete asks for
        // confirmation first, and copy opens the edit form in copy mode.
        switch (key) {
            case "btn_enable":
                this.setStatus(true);
                break;
            case "btn_disable":
                this.setStatus(false);
                break;
            case "baritemdel":
                this.actionDeleteBizModel();
                break;
            case "btn_copy":
                this.actionCopy();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate=(FormOperate)args.getSource();

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        super.afterDoOperation(afterDoOperationEventArgs);

        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A failed operation stops here. A null result is treated as success and falls through to
        // the key handling.
        if(operationResult!=null&&!operationResult.isSuccess()){
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if("adddomain".equals(operateKey)) {
            // A null domain id opens the domain form for a new record. Edit and copy pass the
            // selected domain, which openDomainEdit rejects when it is 0.
            this.openDomainEdit(null,false);
        }else if("editdomain".equals(operateKey)) {
            this.openDomainEdit(this.getDomainId(),false);
        }else if("copydomain".equals(operateKey)) {
            this.openDomainEdit(this.getDomainId(),true);
        }else if("deldomain".equals(operateKey)) {
            final Long domainId = this.getDomainId();
            if (domainId != 0L) {
                // The name shown in the prompt comes from the model cache. If the domain is not
                // cached, the prompt uses an empty name.
                final EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
                final BizModelDomainBean bizModelBean = modelCache.getBizModelDomainById(domainId);
                String text = "";
                if (bizModelBean != null) {
                    text = String.valueOf(bizModelBean.getName());
                }
                final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deldomain", this);
                // The domain id travels as the confirm box's custom value string, and
                // confirmCallBack parses it back with Long.parseLong.
                this.getView().showConfirm(String.format(ResManager.loadKDString("确认要删除“%s”业务模型吗？",
                        "BizModelManagerListPlugin_17", "epm-epbs-formplugin", new Object[0]), text), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks, (Map)null, String.valueOf(domainId));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的业务模型。",
                        "BizModelManagerListPlugin_18", "epm-epbs-formplugin", new Object[0]));
            }
        }else if("refresh".equals(operateKey)) {
            this.initDomainTree();
        }
    }

    /**
     * domainId null means add, and 0 means no domain was selected. Every case uses close key
     * "editdomain", so closing the form rebuilds the domain list.
     */
    private void openDomainEdit(final Long domainId,boolean isCopy) {
        if (this.getModelId() == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。",
                    "BizModelManagerListPlugin_5", "epm-epbs-formplugin", new Object[0]));
        } else if (domainId != null && domainId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要编辑的业务模型。",
                    "BizModelManagerListPlugin_19", "epm-epbs-formplugin", new Object[0]));
        } else {
            final FormShowParameter formShowParameter = this.buildFormShowParameter(getMetaDataEntity(getView(), "epbs_domain_edit"), "editdomain", domainId,isCopy);
            Boolean flagDefault=false;
            // Only for a plain edit is the domain's number loaded. "flagDefault" is true when it
            // equals "Default_Business_Domain"; adds and copies always send false.
            if(!isCopy){
                if(IDUtils.isNotNull(domainId)){
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(domainId, getMetaDataEntity(getView(), "epbs_businessdomain"), "number");
                    if(dynamicObject!=null&&"Default_Business_Domain".equals(dynamicObject.getString("number"))){
                        flagDefault=true;
                    }
                }
            }
            formShowParameter.setCustomParam("flagDefault",flagDefault);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if("deldomain".equals(actionId) || "editdomain".equals(actionId) ) {           //业务域编辑或删除
            this.initDomainTree();
        }
        // Closing either model edit form re-checks the selected domain and refreshes the model
        // list.
        if("multiimageap".equals(actionId)  ||   "multiadd".equals(actionId) ||
                "multiimageap_home".equals(actionId)  ||   "multiadd_home".equals(actionId)
                || "relationimageap".equals(actionId)   ||   "relationadd".equals(actionId)
                || "relationimageap_home".equals(actionId)   ||   "relationadd_home".equals(actionId)){
            this.refreshList();
        }else if ("enable_close".equals(actionId) && "1".equals(this.getView().getPageCache().get("syncEnableModel"))) {
            try {
                Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                // The background task must report "taskend" as "true". Otherwise the thrown
                // message is shown as a tip by the catch below.
                if (!Objects.equals(returnData.get("taskend"), "true")) {
                    throw new KDBizException(ResManager.loadKDString("模型启用中，请稍后刷新查看。", "BizModelManagerListPlugin_26", "epm-epbs-formplugin", new Object[0]));
                }

                Object resultData = RealTimeJobBuilder.getResultData(returnData);
                // A String result is taken as an error message. A map result holds failure
                // messages keyed by model id in text form.
                if (resultData instanceof String) {
                    throw new KDBizException(resultData.toString());
                }

                Map<String, String> _resultData = (Map<String, String>)resultData;
                // Keys are parsed to Long to match DynamicObject ids, e.g. "42" becomes 42L. A
                // null map becomes an empty map, meaning every model succeeded. A key that is not
                // a number is caught and shown as a tip.
                Map<Long, String> __resultData = _resultData == null ? new HashMap(16) : (Map)_resultData.entrySet().stream().collect(Collectors.toMap((entry) -> {
                    return Long.parseLong((String)entry.getKey());
                }, Map.Entry::getValue));
                // Passing null makes dealEnableResult reload the models from the list's current
                // selection.
                this.dealEnableResult(true, (DynamicObject[])null, (Map)__resultData);
            } catch (Exception e) {
                this.getView().showTipNotification(e.getMessage());
            } finally {
                this.getView().getPageCache().remove("syncEnableModel");
            }
        }else if ("to_integrated_model".equals(actionId)) {
            // The integrated-model form is shown only when the closed form returned a Map.
            if(closedCallBackEvent.getReturnData()==null||!(closedCallBackEvent.getReturnData() instanceof Map)){
                return;
            }
            EpbsIntegratedModelHelper.showIMForm(this, (Map<String, Object>)closedCallBackEvent.getReturnData());
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("deldomain".equals(callBackId) && (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes)) {
            final String customVaule = messageBoxClosedEvent.getCustomVaule();
            // Deletes the single domain whose id was stored in the confirm box. On success the
            // domain list is rebuilt; on failure the operation result is shown.
            OperationResult operationResult  = OperationServiceHelper.executeOperate("delete", getMetaDataEntity(getView(), "epbs_businessdomain"), new Object[] { Long.parseLong(customVaule) }, OperateOption.create());
            if(operationResult.isSuccess()){
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                        "BizModelManagerListPlugin_6", "epm-epbs-formplugin", new Object[0]));
                this.initDomainTree();
            } else {
                OperationResultUtil.showOperationResult(this.getView(),operationResult,ResManager.loadKDString( "删除", "BizModelManagerListPlugin_23", "epm-epbs-formplugin", new Object[0]));
            }
        } else if ("baritemdel".equals(callBackId) && (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes)) {
            this.actionDeleteBizModelResult();
        }
    }

    /**
     * The selection is read again at confirm time and all selected models are deleted in one
     * operation. The success message counts the ids sent, and the lists refresh whether or not the
     * delete succeeded.
     */
    private void actionDeleteBizModelResult() {
        BillList billList = (BillList)this.getView().getControl("bismodellist");
        Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", getMetaDataEntity(this.getView(), "epbs_bizmodel"), ids, OperateOption.create());
        if(operationResult.isSuccess()){
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功删除%s条数据。",
                    "BizModelManagerListPlugin_7", "epm-epbs-formplugin", new Object[0]), ids.length));
        }else {
            OperationResultUtil.showOperationResult(this.getView(),operationResult,ResManager.loadKDString( "删除", "BizModelManagerListPlugin_23", "epm-epbs-formplugin", new Object[0]));
        }
        this.refreshList();
    }

    /**
     * Forms start in ADDNEW status carrying the current model id. When IDUtils.isNotNull accepts
     * the id, it is passed as "id". A copy stays in ADDNEW with "isCopy" set to "1". An edit
     * switches to EDIT with a page id of current page id + form id + id, e.g. "P1" +
     * "epbs_domain_edit" + 42 gives "P1epbs_domain_edit42", so the same record maps to the same
     * page id.
     */
    private FormShowParameter buildFormShowParameter(final String formId, final String closeKey, final Long id,boolean isCopy) {
        final FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), this.getBizAppId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, closeKey));
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        if (IDUtils.isNotNull(id)) {
            formShowParameter.setCustomParam("id",id);
            if(isCopy){
               formShowParameter.setCustomParam("isCopy", "1");
            }else {
               formShowParameter.setPageId(this.getView().getPageId() + formId + id);
               formShowParameter.setStatus(OperationStatus.EDIT);
            }

        }
        return formShowParameter;
    }

    private void showModelEdit(final String formId, final String key, final Long id, final BizModelTypeEnum bizModelTypeEnum,boolean isCopy) {
        final FormShowParameter formShowParameter = this.buildFormShowParameter(formId, key, id,isCopy);
        // The selected domain is read at open time, so a new model is attached to whichever domain
        // row is selected.
        formShowParameter.setCustomParam("businessdomainid", this.getDomainId());
        formShowParameter.setCustomParam("bizModelType", bizModelTypeEnum.getValue());
        // The caption follows the model type. A type that is neither relational nor
        // multidimensional keeps the form's default caption.
        if(bizModelTypeEnum.isRelationModel()){
            formShowParameter.setCaption(ResManager.loadKDString("关系模型",
                    "BizModelManagerListPlugin_25", "epm-epbs-formplugin", new Object[0]));
        }else if(bizModelTypeEnum.isMuitlModel()){
            formShowParameter.setCaption(ResManager.loadKDString("多维模型",
                    "BizModelManagerListPlugin_24", "epm-epbs-formplugin", new Object[0]));
        }

        this.getView().showForm(formShowParameter);
    }

    /**
     * A new service is built on each call, bound to the model id current at that moment.
     */
    protected BizModelService getBizModelSerivce(){
        return new BizModelService(getModelId());
    }

    /**
     * getSelectedPks returns null, after showing its own tip, when no model is selected, so
     * nothing runs.
     */
    private void setStatus(final boolean status) {
        final Object[] ids = this.getSelectedPks();
        if (ids != null) {
            if(status){   //是启用
                // The flag must be set before the job form opens, because closedCallBack handles
                // "enable_close" only while the flag is "1".
                this.getView().getPageCache().put("syncEnableModel", "1");
                final RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
                realTimeJobBuilder.setShowClose(false)
                        .setJobTitle(ResManager.loadKDString("模型启用", "BizModelManagerListPlugin_27", "epm-epbs-formplugin", new Object[0]))
                        .setTaskClassName(BizModelEnableTask.class.getName())
                        .setContext(getBizModelSerivce())
                        .addCustomParams("qFilter", new QFilter("id", "in", ids).toSerializedString())
                        .showForm(this, new CloseCallBack(this, "enable_close"));
            }else {
                // Disabling runs at once. batchEnable returns failure messages keyed by model id,
                // and ids missing from the map are taken as successes.
                DynamicObject[] tempObjs = BusinessDataServiceHelper.load(getModelCache().getMetaDataEntity("epbs_bizmodel"),
                        "enable,type,id,number,name", new QFilter("id","in", ids).toArray());
                Map<Long, String> resultMap=getBizModelSerivce().batchEnable(status,tempObjs);
                this.dealEnableResult(false,tempObjs,resultMap);
            }
        }
    }

    /**
     * Each loaded model counts as a success when its id is absent from resultMap, and as a failure
     * otherwise. Linked sets keep list order and drop duplicate numbers or names. For example,
     * with A, B, C loaded and resultMap {B: msg}, the tip reads the "A,C" success text followed by
     * msg.
     */
    private void dealEnableResult(boolean status,DynamicObject[] tempObjs, Map<Long, String> resultMap){
        if(tempObjs==null) {
            tempObjs = BusinessDataServiceHelper.load(getModelCache().getMetaDataEntity("epbs_bizmodel"),
                    "enable,type,id,number,name", new QFilter("id", "in", getSelectedPks()).toArray());
        }
        // Locale.ENGLISH keeps the lowercased app number independent of the server's default
        // locale.
        String appNum = ModelCacheHelper.getModel(getModelId()).getSrcAppNum().toLowerCase(Locale.ENGLISH);

        List<DynamicObject> successs = new ArrayList<>(16);
        List<DynamicObject> fails = new ArrayList<>(16);
        Set<String> successNumbers = new LinkedHashSet<>(16);
        Set<String> failNumbers = new LinkedHashSet<>(16);
        Set<String> successNames = new LinkedHashSet<>(16);
        for(DynamicObject tempObj:tempObjs){
            if(resultMap.get(tempObj.getLong("id"))==null){
                successs.add(tempObj);
                successNumbers.add(tempObj.getString("number"));
                successNames.add(tempObj.getString("name"));
            }else {
                fails.add(tempObj);
                failNumbers.add(tempObj.getString("number"));
            }
        }

        StringBuilder tipMsg=new StringBuilder();
        // Successes and failures are logged separately. A tip is shown only when something failed;
        // otherwise a single success notification is shown.
        if(status) {      //启用
            if(successs.size()>0){
                OperationLogUtil.writeLog(appNum,this.getView().getEntityId(),OperationTypeEnum.ENABLE,OperationMsgUtil.getEnableSucWithNumber(String.join(",",successNumbers)),getModelId());
            }
            if(fails.size()>0){
                if(successs.size()>0){
                    tipMsg.append(String.format(ResManager.loadKDString("模型：“%1$s”启用成功。",
                            "BizModelManagerListPlugin_21", "epm-epbs-formplugin", new Object[0]),String.join(",",successNames)));
                }
                for(DynamicObject fail:fails){
                    // Failure messages are appended back to back with no separator, in the order
                    // of the loaded models.
                    tipMsg.append(resultMap.get(fail.getLong("id")));
                }

                OperationLogUtil.writeLog(appNum,this.getView().getEntityId(),OperationTypeEnum.ENABLE,OperationMsgUtil.getEnableFailWithNumber(String.join(",",failNumbers)),getModelId());
                this.getView().showTipNotification(tipMsg.toString());
            }else {
                this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。",
                        "BizModelManagerListPlugin_11", "epm-epbs-formplugin", new Object[0]));
            }
        }else {
            //停用
            if(successs.size()>0){
                OperationLogUtil.writeLog(appNum,this.getView().getEntityId(),OperationTypeEnum.DISABLE,OperationMsgUtil.getDisableSucWithNumber(String.join(",",successNumbers)),getModelId());
            }
            if(fails.size()>0){
                if(successs.size()>0){
                    tipMsg.append(String.format(ResManager.loadKDString("模型：“%1$s”禁用成功。",
                            "BizModelManagerListPlugin_22", "epm-epbs-formplugin", new Object[0]),String.join(",",successNames)));
                }
                for(DynamicObject fail:fails){
                    tipMsg.append(resultMap.get(fail.getLong("id")));
                }
                OperationLogUtil.writeLog(appNum,this.getView().getEntityId(),OperationTypeEnum.DISABLE,OperationMsgUtil.getDisableFailWithNumber(String.join(",",failNumbers)),getModelId());

                this.getView().showTipNotification(tipMsg.toString());
            }else {
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。",
                        "BizModelManagerListPlugin_14", "epm-epbs-formplugin", new Object[0]));
            }
        }
        // The cache is cleared and the list refreshed only when the number of failures differs
        // from the number of loaded models, as when at least one changed. For example, 3 loaded
        // with 1 failure refreshes, while 3 loaded with 3 failures does not.
        if(resultMap.size()!=tempObjs.length) {
            EpbsModelCacheHelper.invalidateModelKeyById(this.getModelId());
            this.refreshBismodellist();
        }
    }

    /**
     * Returns null, not an empty array, after telling the user to select a row. Callers must check
     * for null.
     */
    public Object[] getSelectedPks() {
        BillList billList = (BillList)this.getView().getControl("bismodellist");
        if (billList.getSelectedRows().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。",
                    "BizModelManagerListPlugin_8", "epm-epbs-formplugin", new Object[0]));
            return null;
        } else {
            return billList.getSelectedRows().getPrimaryKeyValues();
        }
    }

    private void actionDeleteBizModel() {
        BillList billList = (BillList)this.getControl("bismodellist");
        Object[] selectedIds = billList.getSelectedRows().getPrimaryKeyValues();
        if (selectedIds == null || selectedIds.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。",
                    "BizModelManagerListPlugin_15", "epm-epbs-formplugin", new Object[0]));
            return;
        }

        // Only asks for confirmation. The delete runs in confirmCallBack under id "baritemdel" and
        // reads the selection again at that time.
        this.getView().showConfirm(String.format(ResManager.loadKDString("当前选中“%s”条记录，删除模型的同时会删除其引用的所有维度信息，是否继续删除？",
                        "BizModelManagerListPlugin_16", "epm-epbs-formplugin", new Object[0]),
                selectedIds.length), MessageBoxOptions.YesNo, new ConfirmCallBackListener("baritemdel",this));
    }

    private void actionCopy() {
        BillList billList = (BillList)this.getControl("bismodellist");
        Object[] selectedIds = billList.getSelectedRows().getPrimaryKeyValues();
        if (selectedIds == null || selectedIds.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要复制的数据。",
                    "BizModelManagerListPlugin_28", "epm-epbs-formplugin", new Object[0]));
            return;
        }else{
            // Copy works on exactly one model and reads its cached bean. Union models are refused
            // before the edit form is opened in copy mode.
            if(selectedIds.length>1) {
                this.getView().showTipNotification(ResManager.loadKDString("复制操作，仅支持单选。",
                        "BizModelManagerListPlugin_29", "epm-epbs-formplugin", new Object[0]));
                return;
            }
            final Object selectedId = selectedIds[0];
            BizModelBean bizModelById = getModelCache().getBizModelById((Long) selectedId);
            if(bizModelById.isUnion()) {
                this.getView().showTipNotification(ResManager.loadKDString("组合模型不支持复制操作。",
                        "BizModelManagerListPlugin_30", "epm-epbs-formplugin", new Object[0]));
                return;
            }
            this.showModelEdit(selectedId,true);
        }
    }

    public void refreshBismodellist() {
        final Long domainId = this.getDomainId();
        BillList billList = (BillList)this.getControl("bismodellist");
        // The domain id must be cached before refresh, because the filter listener set in
        // initialize reads "domainId" from the page cache when the list reloads.
        this.getView().getPageCache().put("domainId", String.valueOf(domainId));
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        refreshList();
    }
}
