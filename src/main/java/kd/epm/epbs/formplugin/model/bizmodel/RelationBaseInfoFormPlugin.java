/*
 * Base form plugin for picking a dimension and its view, then a base data object, one of its
 * fields, and values of that field into the "basedataentryentity" entry. Clicking "basedata" opens
 * a catalog F7 through RelationPluginHelper. Its callback fills the "basedatafield" combo and
 * stores the matching field list as JSON in the page cache under "fieldF7DyInfoList". Choosing a
 * combo entry looks that list up and passes the match to cacheFieldF7DyInfo. Clicking
 * "basedataval" then needs getFieldF7DyInfo to return it before the value F7 opens, whose callback
 * writes the chosen values as entry rows, so the steps must run in that order.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter;
import kd.epm.epbs.business.bd.manage.f7.SelectedBaseData;
import kd.epm.epbs.business.bd.manage.f7dy.BaseDataF7DyParameter;
import kd.epm.epbs.business.bd.manage.f7dy.NewBaseDataF7DyUtils;
import kd.epm.epbs.business.bd.manage.f7dy.entity.FieldF7DyInfo;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.common.enums.BaseDataF7TypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.model.ViewTreeF7SelectListener;

import org.apache.commons.compress.utils.Lists;

public abstract class RelationBaseInfoFormPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener, IMetaDataEntity, IRelationFieldInfoFrom{

    /**
     * Subclasses supply the catalog F7 parameter; showBaseDataF7Window overwrites its type,
     * multi-select and must-select settings before opening.
     */
    protected abstract BaseDataF7Parameter getBaseDataF7Paramter();
    /**
     * Subclasses supply the value F7 parameter; the "basedataval" click sets its type, field info
     * and object id on each use.
     */
    protected abstract BaseDataF7DyParameter getBaseDataF7DyParamter();
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit dimension = this.getControl("dimension");
        dimension.addBeforeF7SelectListener(this);

        BasedataEdit dimView = this.getControl("dimview");
        //视图按当前维度过滤
        dimView.addBeforeF7SelectListener(new ViewTreeF7SelectListener(this, IDUtils.toLong2(this.getModel().getValue("dimension"))));

        this.addClickListeners(new String[] {"basedataval"});
        // Of these keys, click below handles only "basedata" and "basedataval"; any other key goes
        // only to the superclass handler.
        this.addClickListeners(new String[] {"basedata", "addmember", "delmember","addbasedata","delbasedata"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Any non-null "isCopy" parameter, whatever its value, sets the flag, and it is stored
        // before the superclass handler runs.
        Object isCopy = this.getView().getFormShowParameter().getCustomParam("isCopy");
        if(isCopy != null){
            this.getView().getPageCache().put("isCopy","1");
        }
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        if ("dimension".equals(propName)) {
            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            // The dimension lookup keeps any filters already on the event and adds the model-based
            // filter from dimQf.
            customQFilters.add(dimQf());
        }
    }
    /**
     * Builds the dimension filter: always the current model, excluding Route and From dimension
     * types. Only for a saved record (id not 0) whose business model is an extended multi-model
     * that already has data stored, types are further limited to Version, Process, Custom and
     * InternalCompany. For example, a new record with id 0 gets only the base filter.
     */
    protected QFilter dimQf() {
        QFilter qFilter = new QFilter("model", "=", getModelId())
                .and("dtypeid.type", "<>", DimTypeEnum.Route.getValue())
                .and("dtypeid.type", "<>", DimTypeEnum.From.getValue());
        EpbsModelCache modelCache = getModelCache();
        long id = getId();
        if (id != 0) {
            BizModelBean bizModel = modelCache.getBizModelById(id);
            if (bizModel.isExtMultiModel()) {
                if (BizModelServiceHelper.hasDataInDb(((ModelBean) modelCache.getModel()).getId(), id)) {
                    qFilter.and("dtypeid.type", "in",
                            Arrays.asList(DimTypeEnum.Version.getValue(),
                                    DimTypeEnum.Process.getValue(),
                                    DimTypeEnum.Custom.getValue(),
                                    DimTypeEnum.InternalCompany.getValue()));
                }
            }
        }
        return qFilter;
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("dimension".equals(name)) {
            formatDimView();
        }else if("basedata".equals(name)){
            ComboEdit comboEdit = this.getControl("basedatafield");
            comboEdit.setComboItems(Lists.newArrayList());
            this.getModel().deleteEntryData("basedataentryentity");
            this.getModel().setValue("basedatafield","");
        }else if("basedatafield".equals(name)){
            //先删除明细数据
            this.getModel().deleteEntryData("basedataentryentity");
            //根据选择中的basedatafield 对fieldF7DyInfoList 过滤得到对象
            String value=(String)this.getModel().getValue("basedatafield");
            // The list is only in the cache after a base data object has been chosen in the
            // "basedata_close" callback; without it, nothing is passed to cacheFieldF7DyInfo.
            String fieldF7DyInfoListStr=this.getPageCache().get("fieldF7DyInfoList");
            if(StringUtils.isNotEmpty(fieldF7DyInfoListStr)){
                List<FieldF7DyInfo> fieldF7DyInfoList=JSON.parseObject(fieldF7DyInfoListStr, new TypeReference<List<FieldF7DyInfo>>() {});
                // The combo value carries the "z." or "c." prefix added by initCombo, so it is
                // matched against showFieldNumber rather than fieldNumber; for example "c.color"
                // finds the custom field "color". If nothing matches, null is cached and a later
                // "basedataval" click shows the tip instead of opening the F7.
                FieldF7DyInfo fieldF7DyInfo=fieldF7DyInfoList.stream()
                        .filter(q->q.getShowFieldNumber().equals(value))
                        .findFirst()
                        .orElse(null);
                this.cacheFieldF7DyInfo(fieldF7DyInfo);
            }
        }
    }

    /**
     * Resets the view whenever the dimension changes, so a view from the previous dimension never
     * stays selected, and exits after the reset when the dimension is cleared.
     */
    public void formatDimView() {
        DynamicObject dy = (DynamicObject)this.getModel().getValue("dimension");
        this.getModel().setValue("dimview", null);
        if (dy == null) {
            return;
        }
        EpbsModelCache epbsCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(this.getModelId());
        DimensionBean dimBean = epbsCache.getDimensionById(dy.getLong("id"));
        // On the "epbs_relationmodel_select" form, the view field's visibility follows the
        // dimension type and the default view is set even when the field is hidden. On other
        // forms, visibility is left alone and the default view is set only for types that show
        // views.
        if(epbsCache.getMetaDataEntity("epbs_relationmodel_select").equals(this.getView().getEntityId())){
            this.getView().setVisible(dimBean.getDimType().isShowView(), new String[]{"dimview"});
            //初始化视图的默认值
            this.getModel().setValue("dimview", new Long[]{epbsCache.getDefaultView(dimBean.getId()).getId()});
        }else{
            if(dimBean.getDimType().isShowView()) {
                //初始化视图的默认值
                this.getModel().setValue("dimview", new Long[]{epbsCache.getDefaultView(dimBean.getId()).getId()});
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("basedata".equals(key)) {
            //选择基础资料
            RelationPluginHelper.showBaseDataF7Window(this,getBaseDataF7Paramter(),"basedata_close");
        }else if ("basedataval".equals(key)) {
            //选择基础资料值
            BaseDataF7DyParameter f7BaseDataParam = getBaseDataF7DyParamter();
            // The type, field info and object id are written onto the subclass's parameter object
            // on every click, so they always reflect the currently chosen field.
            f7BaseDataParam.setType(BaseDataF7TypeEnum.DATABASE);
            FieldF7DyInfo fieldF7DyInfo =  getFieldF7DyInfo();
            if(fieldF7DyInfo == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择基础资料相关信息。","RelationSelectFormPlugin_6", "epm-epbs-formplugin", new Object[0]));
                return;
            }
            f7BaseDataParam.setFieldF7DyInfo(fieldF7DyInfo);

            f7BaseDataParam.setObjectId(fieldF7DyInfo.getObjectId());
            NewBaseDataF7DyUtils.openF7(this.getView(), f7BaseDataParam,new CloseCallBack(this,"addbasedata"));
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The return map is keyed by object id; the F7 is opened single-select, so only the first
        // key is used.
        if ("basedata_close".equals(actionId)){
            // 选择基础资料后的回调
            Object returnDataStr = closedCallBackEvent.getReturnData();
            if (returnDataStr == null) {
                return;
            }
            Map<String, SelectedBaseData> returnData = (Map<String, SelectedBaseData>)returnDataStr;
            if (returnData.isEmpty()) {
                return;
            }
            Set<String> keySet = returnData.keySet();
            List<String> list = new ArrayList<>(keySet);
            if(list.isEmpty()){
                return;
            }
            String objectId = list.get(0);
            SelectedBaseData selectedBaseData = returnData.get(objectId);
            if(selectedBaseData == null){
                return;
            }
            // The name is set before the combo is filled, so the basedata branch of
            // propertyChanged, which empties the combo and entry, runs before the new items are
            // added rather than after.
            this.getModel().setValue("basedata",selectedBaseData.getName());
            //初始化combo--->选择时如果是自定义属性,那么那么字段为c开头
            List<FieldF7DyInfo> fieldF7DyInfoList= RelationPluginHelper.initCombo(this,selectedBaseData,"basedatafield");
            // Cached as JSON so the "basedatafield" branch of propertyChanged can rebuild the list
            // across requests.
            this.getPageCache().put("fieldF7DyInfoList",JSON.toJSONString(fieldF7DyInfoList));
        }
        // The action ids differ, so at most one of the two branches runs per callback.
        if("addbasedata".equals(actionId)) {
            try {
                Object returnDataStr = closedCallBackEvent.getReturnData();
                if (returnDataStr == null) {
                    return;
                }
                Map<String, SelectedBaseData> returnData = (Map<String, SelectedBaseData>) returnDataStr;
                if (!returnData.isEmpty()) {
                    this.setMemberlistData(new ArrayList<>(returnData.values()), "basedataentryentity");
                }
            }catch (Exception e){
                // Any failure while writing rows is rethrown as a business exception carrying the
                // original exception's text.
                throw new KDBizException(e.toString());
            }
        }
    }
    /**
     * Writes each selected value into the entry named by key, starting at the current row. The
     * current row is overwritten by the first item, and list.size() - 1 rows are inserted so each
     * later item takes the next index. For example, with current row 2 and three items, two rows
     * are inserted and rows 2, 3 and 4 receive the values.
     */
    protected void setMemberlistData(List<?> list, String key) {
        if (list == null || list.isEmpty()) {
            return;
        }
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(key);
        DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection(key);

        // Row inserts and field writes happen between beginInit and endInit, and updateView
        // afterwards refreshes the grid with the written rows.
        this.getModel().beginInit();
        if (list.size() > 1) {
            this.getModel().batchInsertEntryRow(key, entryCurrentRowIndex, list.size() - 1);
        }
        DynamicObjectType dynamicObjectType = entries.getDynamicObjectType();
        dynamicObjectType.getProperty("vid");
        DynamicProperty vid_bd = dynamicObjectType.getProperty("vid_bd");
        for (int i = 0; i < list.size(); i++) {
            DynamicObject rowEntity;
            if (i == 0) {
                rowEntity = entries.get(entryCurrentRowIndex);
            } else {
                rowEntity = entries.get(++entryCurrentRowIndex);
            }

            SelectedBaseData selectedBaseData = (SelectedBaseData)list.get(i);
            //写入basedataval
            rowEntity.set("basedataval", selectedBaseData.getNumber());
            // Only entries that define "vid_bd" get a flag of "0" and a freshly generated string
            // id, one new id per row.
            if (vid_bd != null) {
                rowEntity.set("vflag_bd", "0");
                rowEntity.set("vid_bd", GlobalIdUtil.genStringId());
            }
        }
        this.getModel().endInit();
        this.getView().updateView(key);
    }
}
