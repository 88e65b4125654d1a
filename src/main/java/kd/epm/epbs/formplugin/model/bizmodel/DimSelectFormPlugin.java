/*
 * Creates a new dimension from a selection dialog and returns its ids to the calling form.
 * afterCreateNewData fills the "dimtype" combo from an "epbs_dimtype" query built from the custom
 * params "model", "bizModelId", "businessdomainid" and "dimTypeList". beforeDoOperation checks
 * permission and number uniqueness for operations of type "donothing". After a successful "btnok",
 * createDimension builds the record, DimensionServiceHelper saves it, and the new dimension and
 * view ids go back to the parent.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.dimension.DimensionServiceHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.bean.BaseModelBean;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class DimSelectFormPlugin extends AbstractFormPlugin implements IMetaDataEntity {
    private static final Log LOG = LogFactory.getLog(DimSelectFormPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 加载组合框
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
        BaseModelBean model = modelCache.getModel();
        // Starts with enabled types of the model's app and leaves out the Route and From types.
        QFilter qFilter = new QFilter("appnumber", QCP.equals, model.getSrcAppNum())
                .and("status", QCP.equals, "1")
                .and("type", "<>", DimTypeEnum.Route.getValue())
                .and("type", "<>", DimTypeEnum.From.getValue());

        boolean existData;
        Long bizModelId =(Long) getView().getFormShowParameter().getCustomParam("bizModelId") ;
        long businessdomainid = this.getBusinessdomainid();
        // A business-model id, when given, decides the existing-data check; otherwise the business
        // domain id is used.
        if(bizModelId != null){
            existData = BizModelServiceHelper.isBizModelExistDataInDb(this.getModelId(),bizModelId);
        } else {
            existData = BizModelServiceHelper.isDomainExistDataInDb(this.getModelId(),businessdomainid);
        }

        if(existData){
            // When data already exists, only the types in existCubeTypeList are offered.
            qFilter.and("type", QCP.in, BizModelServiceHelper.existCubeTypeList);
        } else {
            // Without existing data, "dimTypeList" is a JSON string of types to remove. If no
            // types remain, no type limit is added at all.
            Object dimTypeList = this.getView().getFormShowParameter().getCustomParam("dimTypeList");
            if(dimTypeList != null){
                List<String> dimList =(List<String>) SerializationUtils.fromJsonString((String) dimTypeList, List.class);
                List<String> typeList = BizModelServiceHelper.queryDimTypeByRemoveList(this.getModelId(), dimList);
                if(CollectionUtils.isNotEmpty(typeList)){
                    qFilter.and("type", QCP.in, typeList);
                }
            }
        }

        // Only types flagged to show in the view are offered.
        qFilter.and("isshowview", QCP.equals, "1");

        DynamicObjectCollection dimTypes = QueryServiceHelper.query("epbs_dimtype",
                "id,number,name",
                qFilter.toArray(),
                "desq");
        ComboEdit comboEdit = (ComboEdit) getControl("dimtype");
        List<ComboItem> data = new ArrayList<>();
        for (DynamicObject dimType : dimTypes) {
            // Each combo value is the type id as a string; propertyChanged later turns it back
            // into a Long to look up the type.
            data.add((new ComboItem(new LocaleString(dimType.getString("name")), dimType.getString("id"))));
        }
        comboEdit.setComboItems(data);



        // Marks the new data as unchanged, so filling the combo does not count as a user edit.
        getModel().setDataChanged(false);

        //未关联业务域和业务模型时，视图类型不允许编辑
        if(businessdomainid == 0L && (bizModelId == null || bizModelId == 0L)){
            this.getView().setEnable(false, new String[]{"viewtype"});
        }
    }

    private Long getModelId() {
        // Returns 0 when no "model" param was passed.
        Object model = getView().getFormShowParameter().getCustomParam("model");
        if (model != null) {
            return (Long) model;
        }
        return 0L;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        this.getView().getModel().updateCache();
        FormOperate formOperate = (FormOperate) args.getSource();
        String opType = formOperate.getType();
        // Only operations of type "donothing" are checked. The permission check runs first, then
        // the duplicate-number check, then DimensionServiceHelper.checkAddData. Any failure
        // cancels the operation.
        if ("donothing".equals(opType)) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(this.getModelId());
            String appPkId = AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId()).getId();
            boolean permission = ModelPermHelper.checkPermission(this.getModelId(), appPkId,modelCache.getMetaDataEntity("epbs_dimension_manager"), "49XZWXPSYI7J");
            if(!permission){
                this.getView().showErrorNotification(ResManager.loadKDString("无“维度管理”的“维度新增”权限，请联系管理员。", "DimSelectFormPlugin_1", "epm-epbs-formplugin"));
                args.setCancel(true);
                return;
            }
            try {
                Object numbers = this.getView().getFormShowParameter().getCustomParam("numbers");
                if(numbers instanceof List){
                    List<String> numberList = (List<String>) numbers;
                    // The entered number is lower-cased before the lookup, so "Dim_A" is checked
                    // as "dim_a"; only lower-case entries in "numbers" can match.
                    String number = this.getModel().getValue("dimnumber").toString().toLowerCase();
                    if(numberList.contains(number)){
                        this.getView().showErrorNotification(ResManager.loadKDString("模型已存在相同编码（不区分大小写）的维度或字段。", "DimSelectFormPlugin_6", "epm-epbs-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                }
                DimensionServiceHelper.checkAddData(this);
            } catch (KDBizException e){
                this.getView().showTipNotification(e.getMessage());
                args.setCancel(true);
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        //操作是否成功。
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("btnok".equals(operateKey)) {
            // The parent receives "dynamicCalc", "dimension" (the saved dimension id) and
            // "dimviewId" (the view id from the save result).
            Map<String,Object> returnData = new HashMap(16);
            boolean dynamicCalc = this.getModel().getDataEntity().getBoolean("dynamic_calc");
            returnData.put("dynamicCalc",dynamicCalc);
            // 构造维度实体
            DynamicObject dimension = createDimension();
            // 保存维度实体到成员表
            JSONObject jsonObject = DimensionServiceHelper.saveData(dimension);
            returnData.put("dimension",jsonObject.get("dimId"));
            returnData.put("dimviewId",jsonObject.get("viewId"));
            this.getView().returnDataToParent(returnData);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * Builds an unsaved "epbs_dimension" record from the form's fields. It sets type "2" and marks
     * the dimension as a non-system one. The reference type and reference id depend on whether a
     * business domain was passed.
     */
    public DynamicObject createDimension(){
        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject(getMetaDataEntity(getView(), "epbs_dimension"));
        // 获取维度的名称和编码
        DynamicObject modelobj = this.getModel().getDataEntity();
        String number = modelobj.getString("dimnumber");
        Object name = modelobj.get("dimname");
        String shortnumber = modelobj.getString("dimshortnumber");
        Object description = modelobj.get("description");
        // A name entered in several languages arrives as a Map and becomes a LocaleString; any
        // other value is stored as plain text.
        if( name instanceof Map){
            dimension.set("name", LocaleString.fromMap((Map)name));
        } else {
            dimension.set("name", name.toString());
        }

        if(description instanceof Map){
            dimension.set("description", LocaleString.fromMap((Map)description));
        } else {
            dimension.set("description", description.toString());
        }
        dimension.set("number",number);
        dimension.set("shortnumber",shortnumber);
        dimension.set("type","2");
        dimension.set("model",getView().getFormShowParameter().getCustomParam("model"));
        dimension.set("dtypeid",modelobj.getLong("dimtype"));
        dimension.set("issysdimension",0);
        Long businessId = getBusinessdomainid();
        // With no domain (id 0) the dimension refers to the business model: reftype 2, refid taken
        // from "bizModelId". With domain 5, for example, it gets reftype 3 and refid 5.
        if(businessId == 0L){
            dimension.set("reftype", 2);//关联业务模型
            dimension.set("refid",getView().getFormShowParameter().getCustomParam("bizModelId"));
        } else {
            dimension.set("reftype",3);//关联业务域
            dimension.set("refid",businessId);
        }
        return dimension;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Stores the id that the view picker returned in "dimview"; a dialog closed without data
        // changes nothing.
        if ("dimview_select".equals(actionId)) {
            Map<String, String> data = (Map<String, String>) closedCallBackEvent.getReturnData();
            if (data != null) {
                this.getModel().setValue("dimview", data.get("id"));
            }
        }
    }

    protected long getBusinessdomainid() {
        // Accepts a number or a numeric string and returns 0 when the param is absent; text that
        // is not a number throws NumberFormatException.
        Object businessdomainid = this.getView().getFormShowParameter().getCustomParam("businessdomainid");
        if (businessdomainid != null) {
            return Long.parseLong(businessdomainid.toString());
        }
        return 0L;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if("dimtype".equals(name)){
            Map<Long, DimTypeBean> dimTypeMap = DimTypeCacheHelper.get().getDimTypeMap();
            String value = (String)this.getModel().getValue("dimtype");
            // The combo value is the type id string set in afterCreateNewData, looked up in the
            // shared dimension-type cache to decide whether "viewtype" is shown.
            DimTypeBean dimTypeBean = dimTypeMap.get(Long.valueOf(value));
            this.getView().setVisible(dimTypeBean.isShowView(),new String[]{"viewtype"});
        }
    }
}
