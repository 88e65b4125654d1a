/*
 * Drives the edit form for a single dimension member. While binding, it fills model, view, parent
 * and dimension for new records and copies fields from the stored base member. It then locks or
 * unlocks aggregation, storage type and debit/credit direction according to dimension type and
 * data type. MemberPropFieldHelper builds the dynamic member properties into propKeyMap, which is
 * serialized into the page cache under "prop" so getPropKeyMap can rebuild it later. That map then
 * drives control creation in onGetControl, F7 filtering in beforeF7Select, value pickup in
 * closedCallBack and saving after a successful save. Subclasses supply the currency F7 settings
 * through getMemberF7Paramter.
 */
package kd.epm.epbs.formplugin.model;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.model.memberf7.MemberF7Utils;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.DrCRDirectEnum;
import kd.epm.epbs.common.enums.model.EnumSelectTypeEnum;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.enums.model.PropTimeTypeEnum;
import kd.epm.epbs.common.enums.model.PropTypeEnum;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.model.enumman.EnumValueF7Util;
import kd.epm.epbs.formplugin.model.prop.vo.PropertyVo;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;

/**
 * 基础成员单据插件
 */
public abstract class BaseMemberFormPlugin extends AbstractBaseFormPlugin
        implements BeforeF7SelectListener, IMetaDataEntity {
    /**
     * The currency control is optional and is only hooked up when present, while the enum control
     * is expected on every form. Currency lookups go through beforeF7Select, and enum lookups go
     * through their own listener.
     */
    @Override
    public void registerListener(EventObject e) {
        //注册币别F7监听
        BasedataEdit defCurrencyControl = this.getControl("defcurrency");
        if (null != defCurrencyControl) {
            defCurrencyControl.addBeforeF7SelectListener(this);
        }
        //注册枚举值F7监听
        BasedataEdit enumControl = this.getControl("enum");
        enumControl.addBeforeF7SelectListener(this::enumBeforeF7Listener);
    }

    /**
     * 枚举值F7监听
     */
    private void enumBeforeF7Listener(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Limits selectable enums to those of the current model, as resolved by getModelId.
        beforeF7SelectEvent.addCustomQFilter(new QFilter("model", "=", getModelId()));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long viewId = getViewId();
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(this.getModelId());

        // 新增时，初始化模型、视图、上级成员
        if(formShowParameter.getStatus() == OperationStatus.ADDNEW){
            Object parent = formShowParameter.getCustomParam("parent");
            if(parent==null){
                throw new KDBizException(ResManager.loadKDString("请传入上级成员","BaseMemberFormPlugin_4",
                        "epm-epbs-formplugin", new Object[0]));
            }
            this.getModel().setValue("parent", parent);
            if(viewId == null){
                throw new KDBizException(ResManager.loadKDString("请传入视图","BaseMemberFormPlugin_3",
                        "epm-epbs-formplugin", new Object[0]));
            }
            this.getModel().setValue("view", viewId);
            this.getModel().setValue("model", getModelId());
            DimensionBean dimensionBean = modelCache.getDimensionByViewId(viewId);
            this.getModel().setValue("dimension", dimensionBean.getId());
        }

        // Runs for every status, so the view id must resolve here either from the show parameter
        // or from the record's view field. The dimension type found here decides which panels and
        // fields apply below.
        DimensionBean dimensionBean = modelCache.getDimensionByViewId(viewId);
        DimTypeBean dimTypeBean = dimensionBean.getDimType();
        DimTypeEnum dimType = dimTypeBean.getDimTypeEnum();

        // The two property panels are shown only for dimension types that allow custom properties.
        getView().setVisible(dimType.isHasCustomProperty(), "flexpanelap1", "flexpanelap");
        setVisibleStorageType();

        // 设置标题
        this.getView().setFormTitle(new LocaleString(String.format(ResManager.loadKDString("%s维度成员", "BaseMemberFormPlugin_1",
                "epm-epbs-formplugin", new Object[0]), dimensionBean.getNameString())));

        // 设置其他字段
        DynamicObject member = (DynamicObject) this.getModel().getValue("member");
        // For an existing member, the fields from getMemberFields plus the type-specific ones are
        // copied from the base member entity of this dimension type. An Entity member with no
        // stored currency falls back to the default currency. Without a member, only the default
        // currency is applied.
        if (member != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(member.getPkValue(), dimTypeBean.getBaseMemberModel());
            String[] memberFields = this.getMemberFields();
            for (String field : memberFields) {
                this.getModel().setValue(field, dynamicObject.get(field));
            }
            if (DimTypeEnum.Entity == dimType) {
                this.getModel().setValue("isinnerorg", dynamicObject.get("isinnerorg"));
                Object defCurrency = dynamicObject.get("defcurrency");
                if (defCurrency != null) {
                    this.getModel().setValue("defcurrency", dynamicObject.get("defcurrency"));
                }
                else {
                    // 默认值处理
                    setDefaultCurrency(modelCache, dimType);
                }
            } else if (DimTypeEnum.InternalCompany == dimType) {
                this.getModel().setValue("refentityid", dynamicObject.get("refentityid"));
            } else if (DimTypeEnum.Account == dimType) {
                this.getModel().setValue("drcrdirect", dynamicObject.get("drcrdirect"));
            }
            // Only dimension types with a data type carry an enum reference.
            if(dimType.hasDataType())
                this.getModel().setValue("enum", dynamicObject.get("enum"));
        }
        else {
            setDefaultCurrency(modelCache, dimType);
        }
        // Passing false keeps the current aggregation, storage and direction values and only sets
        // which of them are editable.
        setValueByDataType(false);
        // 流程维度的聚合运算和存储类型不可编辑
        if (DimTypeEnum.Process == dimType) {
            // Process members keep aggregation and storage type locked, overriding anything
            // setValueByDataType just enabled.
            this.getView().setEnable(false, "aggoprt", "storagetype");
        }

        //动态属性
        MemberPropFieldHelper.initPropNew(this,getModelId(),getDimensionId(),getViewId(),propKeyMap);
        // The property definitions are stored in the page cache so that getPropKeyMap can restore
        // them whenever the in-memory map is empty.
        cachePropKeyMap(propKeyMap);
        //动态属性业务类型
        MemberPropFieldHelper.registDynamicProps(this,this.getModel().getDataEntityType(),propKeyMap);
        this.getModel().getDataEntity().getLastDirty().set(1, true);
        getModel().updateCache();
        //成员属性值
        MemberPropFieldHelper.setPropValue(this,this.getModel(),this.getPropKeyMap());
        // Loading values above counts as edits, so the change flag is cleared to keep an untouched
        // form from being reported as modified.
        getModel().setDataChanged(false);
    }

    /**
     * Only Entity dimensions get a default: the member numbered CNY in the model's currency
     * dimension, when both exist. Otherwise defcurrency is left unchanged.
     */
    private void setDefaultCurrency(EpbsModelCache modelCache, DimTypeEnum dimType) {
        if (DimTypeEnum.Entity == dimType) {
            DimensionBean currencyDimension = modelCache.getCurrencyDimension();
            if(currencyDimension!=null){
                MemberBean cnyMember = EpbsMemberCacheHelper.get(this.getModelId(), currencyDimension.getId())
                        .getMemberOnlyForNotHasViewDim("CNY");
                if (cnyMember != null) {
                    this.getModel().setValue("defcurrency", cnyMember.getId());
                }
            }
        }
    }

    /**
     * 设置存储类型下拉项：不含标签类型，叶子成员隐藏动态计算
     */
    private void setVisibleStorageType(){
        // LABEL is left out of the list entirely, whereas DYNAMIC_CALC is kept but hidden for leaf
        // members. The hide is set on the item object already added to the list, so it reaches the
        // combo.
        ComboEdit comboEdit = this.getControl("storagetype");
        List<ComboItem> list = new ArrayList<>(10);
        for (MemberStorageTypeEnum storageTypeEnum : MemberStorageTypeEnum.values()) {
            ComboItem comboItem = new ComboItem(storageTypeEnum.getName().getLocaleString(), storageTypeEnum.getValue());
            if(storageTypeEnum != MemberStorageTypeEnum.LABEL) {
                list.add(comboItem);
            }
            if(this.getModel().getDataEntity().getBoolean("isleaf") && storageTypeEnum==MemberStorageTypeEnum.DYNAMIC_CALC){
                comboItem.setItemVisible(false);
            }
        }
        comboEdit.setComboItems(list);
    }

    /**
     * Prefers the viewId show parameter and otherwise uses the view field of the loaded record.
     */
    private Long getViewId(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object viewId = formShowParameter.getCustomParam("viewId");
        if(viewId == null){
            viewId = this.getModel().getValue("view_id");
        }
        return (Long)viewId;
    }

    @Override
    public long getModelId() {
        // A model id of 0 means the record has no model yet, so the modelId show parameter is used
        // instead.
        Long modelId = (Long)this.getModel().getValue("model_id");
        if (modelId==0L) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            modelId = (Long)formShowParameter.getCustomParam("modelId");
        }
        return modelId;
    }

    protected Long getDimensionId(){
        return (Long)this.getModel().getValue("dimension_id");
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Lets the helper extend the entity type with the dynamic property fields, using the
        // property map restored from the page cache.
        MemberPropFieldHelper.getEntityType(this,e,this.getPropKeyMap());
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        // Controls with the prop_ prefix are built on demand from their property definition, and
        // keys with no definition are left to the platform. Properties with a value list become F7
        // basedata fields handled by beforeF7Select. Time properties become a date or date-time
        // field depending on their time type. All others become clickable text fields.
        if(ctrlKey.startsWith("prop_")){
            Map<String, PropertyVo> propKeyMap = this.getPropKeyMap();
            PropertyVo propertyVo = propKeyMap.get(ctrlKey);
            if(propertyVo==null){
                return;
            }
            String type = propertyVo.getType();
            PropTypeEnum propTypeEnum = PropTypeEnum.getPropTypeEnum(type);
            FieldEdit o;
            if(propTypeEnum.isHasPropValue()){
                BasedataEdit basedataEdit = new BasedataEdit();
                basedataEdit.addBeforeF7SelectListener(this);
                o = basedataEdit;
            }else if(PropTypeEnum.TIME == propTypeEnum){
                if(PropTimeTypeEnum.DATE.getValue().equals(propertyVo.getTimetype())){
                    o = new DateEdit();
                }
                else{
                    o = new DateTimeEdit();
                }
            }else{
                TextEdit edit = new TextEdit();
                edit.addClickListener(this);
                o = edit;
            }
            o.setKey(ctrlKey);
            o.setModel(getModel());
            o.setView(getView());
            e.setControl(o);
        }

    }

    /**
     * 动态属性定义
     */
    private Map<String, PropertyVo> propKeyMap = new LinkedHashMap<>(16);

    /**
     * Returns the in-memory map when it holds entries and otherwise restores it from the page
     * cache. If the cache has no "prop" entry, the empty map is returned as is. An empty cached
     * string yields a new empty map.
     */
    public Map<String, PropertyVo> getPropKeyMap() {
        if(this.propKeyMap.isEmpty()){
            String f7serial = (String) this.getPageCache().get("prop");
            if(f7serial!=null){
                propKeyMap = new LinkedHashMap<>(16);
                if(StringUtils.isNotEmpty(f7serial)){
                    propKeyMap = (Map<String, PropertyVo>)ObjectSerialUtil.deSerializedBytes(f7serial);
                }
            }
        }
        return propKeyMap;
    }

    /**
     * Must run after the map is filled, as in beforeBindData, because getPropKeyMap only reads
     * back what is stored here.
     */
    public void cachePropKeyMap(Map<String, PropertyVo> propKeyMap) {
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        pageCache.put("prop", ObjectSerialUtil.toByteSerialized(propKeyMap));
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        if ("name".equals(property)) {
            String name = this.getModel().getDataEntity(true).getString("name");
            // The trimmed value is written inside beginInit/endInit so the write does not raise
            // another change event for name. updateView then shows the trimmed text. Empty names
            // are left alone.
            if(!StringUtils.isEmpty(name)){
                this.getModel().beginInit();
                this.getModel().setValue("name", name.trim());
                this.getModel().endInit();
                this.getView().updateView("name");
            }
        }
        else if ("datatype".equals(property)) {
            // A real data type change, so dependent values may be reset.
            setValueByDataType(true);
        }
    }

    /**
     * 处理不同数据类型的内置属性值设置
     * @param isChange 是否改变了数据类型(true：表示改变了数据类型，false：表示未改变数据类型)
     */
    protected void setValueByDataType(boolean isChange){
        // Only dimension types with a data type are handled. A dynamic-calc data type unlocks
        // storage type, and also aggregation unless the parent's reference type is SHARE. Any
        // other data type locks both and, on a change, resets them to SKIP and STORED. For Account
        // dimensions, currency and default types keep debit/credit direction editable and on a
        // change turn NONE into the borrow-plus direction. Other types force NONE on a change and
        // lock the field.
        String dataType = this.getModel().getDataEntity().getString("datatype");
        DimTypeBean dimTypeBean = this.getModelCache().getDimTypeByDimensionId(this.getDimensionId());
        if(dimTypeBean.getDimTypeEnum().hasDataType()){
            if(MemberDataTypeEnum.isDyCalc(dataType)){
                this.getView().setEnable(true, "storagetype");
                this.getView().setEnable(!MemberRefTypeEnum.SHARE.getValue().equals(this.getModel().getDataEntity().getString("parent.reftype")), "aggoprt");
            }else{
                if(isChange) {
                    this.getModel().setValue("aggoprt", AggoprtEnum.SKIP.getValue());
                    this.getModel().setValue("storagetype", MemberStorageTypeEnum.STORED.getValue());
                }
                this.getView().setEnable(false, "aggoprt", "storagetype");
            }

            if (DimTypeEnum.Account == dimTypeBean.getDimTypeEnum()) {
                if (MemberDataTypeEnum.CURRENCY.getCode().equals(dataType) || MemberDataTypeEnum.DEFAULT.getCode().equals(dataType)) {
                    this.getView().setEnable(true, "drcrdirect");
                    if (isChange && Objects.equals(DrCRDirectEnum.NONE.getIndex(), this.getModel().getValue("drcrdirect"))) {
                        this.getModel().setValue("drcrdirect", DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getIndex());
                    }
                }else {
                    if (isChange) {
                        this.getModel().setValue("drcrdirect", DrCRDirectEnum.NONE.getIndex());
                    }
                    this.getView().setEnable(false, "drcrdirect");
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Two kinds of callback arrive here. currency_close sets defcurrency, and an action id
        // equal to a dynamic property key, as passed by the enum tree F7 in beforeF7Select, sets
        // that property. Only the first selected row is used, and an empty or missing selection
        // changes nothing.
        String actionId = closedCallBackEvent.getActionId();
        if(Objects.equals("currency_close", actionId)){
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if(returnData == null || returnData.isEmpty()){
                return;
            }
            ListSelectedRow listSelectedRow = returnData.get(0);
            this.getModel().setValue("defcurrency", listSelectedRow.getPrimaryKeyValue());
        }else{
            Map<String, PropertyVo> propKeyMap = this.getPropKeyMap();
            PropertyVo propertyVo = propKeyMap.get(actionId);
            if(propertyVo!=null){
                ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
                if(returnData == null || returnData.isEmpty()){
                    return;
                }
                ListSelectedRow listSelectedRow = returnData.get(0);
                this.getModel().setValue(actionId, listSelectedRow.getPrimaryKeyValue());
            }
        }
    }

    /**
     * Fields copied from the base member record in beforeBindData. Subclasses can override this to
     * change the list.
     */
    protected String[] getMemberFields() {
        return new String[]{"description", "shortname", "datatype", "sourcetype", "source", "object"};
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Failed operations are ignored. After a save the number is locked, and it is unlocked
        // again for the record created by save-and-new.
        if(operationResult!=null && !operationResult.isSuccess()){
            return;
        }
        // 保存并新增
        if("saveandnew".equals(operateKey)){
            getView().invokeOperation("save");
            this.getView().invokeOperation("new");
            this.getView().setEnable(true, "number");
        }
        else if("save".equals(operateKey)){
            getView().setEnable(false, "number");
            this.getView().updateView("shownumber");
            // The saved tree record id is used to look up its base member. The dynamic property
            // values are saved against that member id together with the dimension id.
            Long viewId = getViewId();
            EpbsModelCache modelCache = EpbsModelCacheHelper.get((Long)this.getModel().getValue("model_id"));
            DimensionBean dimensionBean = modelCache.getDimensionByViewId(viewId);
            DimTypeBean dimTypeBean = dimensionBean.getDimType();
            DynamicObject treeMember = QueryServiceHelper.queryOne(
                    dimTypeBean.getMemberTreemodel(),
                    "member",
                    new QFilter("id", "=", this.getModel().getValue("id")).toArray());
            long memberId = treeMember.getLong("member");
            Map<String, PropertyVo> propKeyMap = this.getPropKeyMap();
            MemberPropFieldHelper.saveProp(this,this.getModel(),propKeyMap,memberId,dimensionBean.getId());
        }
    }

    /**
     * Supplies the currency member F7 settings. When it returns null, the custom currency F7 is
     * not set up.
     */
    protected abstract MemberF7Parameter getMemberF7Paramter();

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 缓存
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getModelId());
        // Any F7 is cancelled when no model cache exists for the current model.
        if(epbsModelCache == null){
            event.setCancel(true);
            return;
        }
        // 当前事件源
        String key = ((Control) event.getSource()).getKey();
        // The currency lookup selects a single leaf member without a permission check and excludes
        // number DC. It returns ListSelectedRow objects, the type closedCallBack reads.
        if("defcurrency".equals(key)){
            MemberF7Parameter f7Param = this.getMemberF7Paramter();
            if(f7Param!=null){
                f7Param.setVerifyPermission(false);
                f7Param.setOnlySelLeaf(true);
                f7Param.setMultiSelect(false);
                f7Param.setReturnClassName(ListSelectedRow.class.getName());
                f7Param.addCustomCommFilter(new QFilter("number","!=","DC"));
                MemberF7Utils.openF7(event,f7Param);
            }
        }
        else {
            PropertyVo propertyVo = this.getPropKeyMap().get(key);
            if (propertyVo != null) {
                PropTypeEnum propTypeEnum = PropTypeEnum.getPropTypeEnum(propertyVo.getType());
                // Property-value lookups are restricted to values belonging to this property's
                // definition.
                QFilter qFilter = new QFilter(propTypeEnum.getPropValueMainKey(), "=", propertyVo.getPropValueMainId());
                ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
                // For enum properties, clicking the F7 button of an enum whose select type is F7
                // cancels the standard list and opens the enum value tree instead, calling back
                // with the property key as action id. In the other case, enums that allow detail
                // limit choices to leaf values, and results are ordered by level then dseq.
                if (propTypeEnum == PropTypeEnum.ENUM) {
                    long modelId = getModelId();
                    EnumBean enumBean = EpbsEnumCacheHelper.get(modelId, propertyVo.getEnumId()).getEnum();
                    if (((BasedataEdit) event.getSource()).isF7Click()) {
                        if (enumBean.getSelectType().equals(EnumSelectTypeEnum.F7.getType())) {
                            event.setCancel(true);
                            TreeListF7Context treeListF7Context = EnumValueF7Util.getTreeListF7Context(modelId, propertyVo.getEnumId());
                            EnumValueF7Util.openF7(this.getView(), modelId, treeListF7Context, new CloseCallBack(this, key));
                        }
                    } else {
                        if (enumBean.getAllowDetail()) {
                            qFilter.and(new QFilter("isleaf", "=", true));
                        }
                        formShowParameter.getListFilterParameter().setOrderBy("level,dseq");
                    }
                }
            }
        }
    }
}
