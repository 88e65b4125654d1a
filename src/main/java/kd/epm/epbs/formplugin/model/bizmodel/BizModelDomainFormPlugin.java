/*
 * Backs the business-domain edit form of a business model: it loads the model's stored dimension
 * reference rows, excluding From and Route dimension types, and keeps the "isconsolidation" flag
 * consistent with the dimension grid. The flag is recomputed when the form initialises, when a
 * dimension view changes, after an entry row is deleted, and when a dimension add or select dialog
 * closes. It is enabled only while some Entity row's first view belongs to a consolidation view
 * group. On save, buildBizModel copies the flag into the model object, and buildDimList turns the
 * grid rows into dimension reference objects in display order.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.bizmodel.action.DomainSaveAction;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * @Description 业务模型表单编辑界面插件父类
 */
public abstract class BizModelDomainFormPlugin extends BizModelFormPlugin implements RowClickEventListener, IMetaDataEntity, HyperLinkClickListener {

    protected final static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(BizModelDomainFormPlugin.class);
    // 业务模型默认必填维度
    public static final List<DimTypeEnum> defaultDimainDimList = Arrays.asList(DimTypeEnum.Entity, DimTypeEnum.Year, DimTypeEnum.Period);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }


    @Override
    protected BizModelTypeEnum getModelType() {
        return BizModelTypeEnum.DOMAIN;
    }


    @Override
    protected DynamicObject[] loadDimList() {
        // An id of 0 means the model is new and unsaved, so no query runs and null is returned;
        // for a saved model the rows come back ordered by dseq.
        long id = getId();
        if (id != 0) {
            QFilter qFilter = new QFilter("businessdomain", "=", id)
                    .and("dimension.dtypeid.type", "not in", Arrays.asList(DimTypeEnum.From.getValue(), DimTypeEnum.Route.getValue()));
            return BusinessDataServiceHelper.load(getMetaDataEntity(getView(), "epbs_dimmodelref"),
                    "id,dimension,aggoprttype,dimviews.view,sourcedim,createtype", qFilter.toArray(), "dseq");
        }
        return null;
    }


    @Override
    public void initDimList() {
        super.initDimList();
        if (getId() == 0) {
            //新增，维度初始化业务模型必填维度
            createLackDimList();
        }
    }


    @Override
    public void initData() {
        super.initData();
        // A new model takes its flag from the dimension rows; an existing model keeps the saved
        // value from setBaseInfo unless no row qualifies, in which case it is forced to false.
        // Clearing the changed state afterwards keeps these initial writes from marking the form
        // dirty.
        setConsolidation(getId() == 0);
        getModel().setDataChanged(false);
    }


    @Override
    protected void setBaseInfo(DynamicObject dynamicObject) {
        super.setBaseInfo(dynamicObject);
        if (dynamicObject != null) {
            getModel().setValue("isconsolidation", dynamicObject.get("isconsolidation"));
        } else {
            // With no stored model object there is nothing to copy, so the checkbox is locked
            // instead.
            getView().setEnable(false, "isconsolidation");
        }
    }


    /**
     * 设置是集成的，并控制isconsolidation是否可用
     */
    private void setConsolidation(boolean changeValue) {
        EpbsModelCache modelCache = getModelCache();
        boolean isConsolidation = false;
        // Stops at the first qualifying row, because one Entity row with a consolidation view
        // group is enough to allow the flag.
        for (DynamicObject dynamicObject : getModel().getEntryEntity("dimlist")) {
            if (isConsolidation(modelCache, dynamicObject)) {
                isConsolidation = true;
                break;
            }
        }
        if (changeValue) {
            // When a grid row is current, the value is written only if that row itself qualifies,
            // which can only set true. Example: rows Entity (consolidation group) and Year with
            // Year current leave the user's value untouched but enabled.
            DynamicObject dimListCurrentDy = getDimListCurrentDy();
            if (dimListCurrentDy != null) {
                if (isConsolidation(modelCache, dimListCurrentDy)) {
                    getModel().setValue("isconsolidation", isConsolidation);
                }

            } else {
                getModel().setValue("isconsolidation", isConsolidation);
            }

        }

        // Runs even when changeValue is false, so a flag that no row supports is always cleared
        // before the field is disabled.
        if (!isConsolidation) {
            getModel().setValue("isconsolidation", false);
        }
        getView().setEnable(isConsolidation, "isconsolidation");
    }

    /**
     * Only Entity-type dimensions count. The first view id's group view is looked up through
     * getGroupId, and that group's consolidation setting decides; other types or rows without
     * views give false.
     */
    private static boolean isConsolidation(EpbsModelCache modelCache, DynamicObject dimRow) {

        DimensionBean dimension = modelCache.getDimensionById(dimRow.getLong("dimension_id"));
        if (dimension.getDimType().getDimTypeEnum() == DimTypeEnum.Entity) {
            List<Long> viewIds = getViewIds(modelCache, dimRow);
            if (!viewIds.isEmpty()) {
                ViewBean viewGp = modelCache.getViewById(modelCache.getViewById(viewIds.get(0)).getGroupId());
                return viewGp.isConsolidation();
            }
        }
        return false;
    }


    /**
     * 属性变化事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // A changed view can move an Entity row into or out of a consolidation group, so the flag
        // is recomputed and written.
        if ("dimview".equals(name)) {
            //视图变更，修改是集成
            setConsolidation(true);
        }
    }


    @Override
    protected String getBizModelEntity() {
        return getModelCache().getMetaDataEntity("epbs_businessdomain");
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Deleting a row may remove the only qualifying Entity row, so the flag must be
        // re-evaluated.
        if ("deleteentry".equals(operateKey)) {
            setConsolidation(true);
        }
    }


    @Override
    public DynamicObject buildBizModel() {
        DynamicObject bizModel = super.buildBizModel();
        // Read from the form value so the saved model carries whatever the checkbox currently
        // shows.
        bizModel.set("isconsolidation", getModel().getValue("isconsolidation"));
        return bizModel;
    }

    @Override
    List<DynamicObject> buildDimList() {
        long modelId = getModelId();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("dimlist");
        List<DynamicObject> dimRefList = new ArrayList<>(10);
        int dseq = 1;
        EpbsModelCache modelCache = getModelCache();
        Object[] ids = entryEntity.stream().map(o -> o.getLong("id")).toArray();
        // All grid row ids are loaded in one batch; the map keeps the first object when two loaded
        // rows share an id.
        DynamicObject[] dimRefs = BusinessDataServiceHelper.load(
                ids, MetadataServiceHelper.getDataEntityType(getMetaDataEntity(getView(), "epbs_dimmodelref")));
        Map<Long, DynamicObject> dimRefMap = Arrays.stream(dimRefs).collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (o1, o2) -> o1));
        // Read once from the data entity so every row is filtered against the same flag value.
        boolean consolidation = isConsolidation();
        for (DynamicObject dim : entryEntity) {
            long dimId = dim.getLong("dimension_id");
            DimTypeEnum dimTypeEnum = modelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum();
            // Rows created for consolidation are dropped when the flag is off, and From and Route
            // dimensions are never stored here.
            if ((!consolidation && BizModelCreateTypeEnum.CONSOLIDATION.getValue().equals(dim.getString("createtype")))
                    || dimTypeEnum == DimTypeEnum.From || dimTypeEnum == DimTypeEnum.Route) {
                // 不是集成、集成维度、起源维度、业务流程维度
                continue;
            }
            if (StringUtils.isBlank(dim.getString("dimname"))) {
                // A blank name aborts the whole build with the dimension number in the message, so
                // nothing partial is returned.
                throw new KDBizException(String.format(ResManager.loadKDString("维度“%s”的名称为空，请检查。", "BizModelDomainFormPlugin_14", "epm-epbs-formplugin", new Object[0]), dim.getString("dimnumber")));
            }
            // Rows without a stored reference get null from the map and are passed to buildDimRef
            // as such.
            DynamicObject dimRef = dimRefMap.get(dim.getLong("id"));
            dimRef = DomainSaveAction.buildDimRef(dimRef, modelId, 0L, dimId, dseq,
                    getStorageType(dim.getBoolean("dynamic_calc")), dim.getString("createtype"));
            dimRefList.add(dimRef);
            BizModelServiceHelper.addDimViews(dimRef, getViewIds(modelCache, dim));
            // dseq counts only kept rows, so skipped rows leave no gaps: Entity, a skipped
            // consolidation row, then Year get 1 and 2.
            dseq++;
        }
        return dimRefList;
    }

    @Override
    protected void dimDddClose(ClosedCallBackEvent closedCallBackEvent) {
        super.dimDddClose(closedCallBackEvent);
        // Only a dialog that returned data can have changed the rows, so a cancelled add skips
        // recomputation.
        if (closedCallBackEvent.getReturnData() != null) {
            setConsolidation(true);
        }

    }

    @Override
    protected void dimSelectClose(ClosedCallBackEvent closedCallBackEvent) {
        super.dimSelectClose(closedCallBackEvent);
        // Recomputed on every close of the select dialog, whether or not data came back.
        setConsolidation(true);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }


    protected boolean isConsolidation() {
        // Reads the data entity directly; an unset value is read as false by getBoolean.
        return getModel().getDataEntity().getBoolean("isconsolidation");
    }

    @Override
    protected List<DimTypeEnum> getDefaultDimTypeList() {
        // Supplies the Entity, Year and Period types that the parent treats as required for this
        // model type.
        return defaultDimainDimList;
    }

}
