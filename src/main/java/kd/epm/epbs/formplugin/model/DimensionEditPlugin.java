/*
 * Drives the edit form of one dimension record. In edit status, afterCreateNewData and
 * afterLoadData lock the identifying fields. afterBindData then reloads the base data and
 * dimension type references from epbs_dimension by the record's id, and hides the base data field
 * for types "2" and "3". Before any operation it stamps the creator and modifier user and time.
 * After a successful save it creates consolidations for the saved dimensions' grouped
 * consolidation struct views, invalidates the model cache, hands the saved ids to the parent view
 * and closes.
 */
package kd.epm.epbs.formplugin.model;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.model.dimension.ConsolidationServiceHelper;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * 维度信息插件
 *
 */
public class DimensionEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, IMetaDataEntity {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * 新增
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only EDIT status locks number and short number here; a form opened in ADDNEW keeps them
        // editable.
        OperationStatus status =getView().getFormShowParameter().getStatus();
        if(status.equals(OperationStatus.EDIT)){
            getView().setEnable(false,"number","shortnumber");
        }
    }

    /**
     * 修改
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        OperationStatus status =getView().getFormShowParameter().getStatus();
        if(status.equals(OperationStatus.EDIT)){
            // Editing a loaded record also locks the dimension type, type and base data fields, on
            // top of the two codes.
            getView().setEnable(false,"number","shortnumber","dtypeid","type","basedataid");
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String type = (String) this.getModel().getValue("type");
        // Reads the stored row matching the model's id to get the raw ids behind the base data and
        // dimension type references. When no row matches, data is null and both reference values
        // below are left as they are.
        DynamicObject data = QueryServiceHelper.queryOne(getMetaDataEntity(getView(),"epbs_dimension"),
                "basedataid.id as basedataiddata,dtypeid.id as dtypeiddata", new QFilter("id","=",this.getModel().getValue("id")).toArray());
        // Types "2" and "3" carry no base data, so the field is hidden and no longer required.
        // DimensionFormPlugin.saveData writes its radio value "1" or "2" into this same type
        // field.
        if ("2".equals(type) || "3".equals(type)) {
            getView().setVisible(Boolean.FALSE, new String[]{"basedataid"});
            FieldEdit basedataid = (FieldEdit) this.getControl("basedataid");
            basedataid.setMustInput(false);
        } else {
            if (data != null) {
                this.getModel().setValue("basedataid", data.get("basedataiddata"));
            }
        }
        if (data != null) {
            this.getModel().setValue("dtypeid", data.get("dtypeiddata"));
        }
    }

    /**
     * 操作前写入创建人、修改人及时间
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        OperationStatus status =  getView().getFormShowParameter().getStatus();
        // The stamps are written before every operation, not only save. ADDNEW sets the creator
        // and modifier pairs alike; any other status refreshes only the modifier pair.
        // Long.parseLong throws if the context user id is not numeric.
        if(status.equals(OperationStatus.ADDNEW)){//新增时给创建人、创建日期赋值
            getView().getModel().setValue("creator", Long.parseLong(RequestContext.get().getUserId()));
            getView().getModel().setValue("createtime", TimeServiceHelper.now());
            getView().getModel().setValue("modifier", Long.parseLong(RequestContext.get().getUserId()));
            getView().getModel().setValue("modifytime", TimeServiceHelper.now());
        }else{
            getView().getModel().setValue("modifier", Long.parseLong(RequestContext.get().getUserId()));
            getView().getModel().setValue("modifytime", TimeServiceHelper.now());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only validation success gates the follow-up work. The primary keys of the successfully
        // processed records filter the struct view query below.
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        //保存后关闭 return 取主键
        if (e.getSource() instanceof Save && issuccess) {
            Long modelId = (Long) this.getModel().getValue("model_id");

            EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId);

            //自定义新增 生成汇总逻辑
            QFilter qFilter = new QFilter("isconsolidation", "=", true).and("isgroup", "=", true).and("dimension", "in", ids);
            // Selects the struct views flagged both isconsolidation and isgroup that belong to any
            // saved dimension, and creates a consolidation for each through the model cache; with
            // no match the loop does nothing.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_struct_view"), "id", qFilter.toArray());
            for (DynamicObject viewObj : dynamicObjects) {
                ConsolidationServiceHelper.createConsolidation(modelCache, viewObj.getLong("id"));
            }

            // Invalidation follows the loop because createConsolidation still works through
            // modelCache; only then are the saved ids returned and the form closed.
            EpbsModelCacheHelper.invalidateModelKeyById(modelId);
            getView().returnDataToParent(ids);
            getView().close();
        }
    }
}
