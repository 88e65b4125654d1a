/*
 * Form plugin for editing a group-wide reporting scheme. It limits the model and business model F7
 * pickers and copies target model values from ErpMcRptSchemeHelper into the form when either field
 * changes. It locks two edit panels once an enabled scheme has execution records and cancels save
 * when required-value validation fails. After a successful save, it clears the scheme entity
 * cache.
 */
package kd.epm.epbs.formplugin.erp.up.child;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.common.util.ControlValIfNullUtil;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * @Description 集团统一数据上报方案表单插件
 */
public class ErpMcRptSchemeFormPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both pickers are handled by beforeF7Select below.
        EpbsControlUtils.addF7SelectListener(getView(), this, new String[]{getModelSign(), "bizmodel"});
    }

    protected boolean isForbbinEdit() {
        // Editing is forbidden when D.x on the "enable" value is true and at least one execution
        // record refers to this scheme's id.
        return D.x(getModel().getValue("enable")) && QueryServiceHelper.exists("epbs_mc_rpt_execrecord", new QFilter("scheme", "=", getModel().getValue("id")));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The two panels are disabled when editing is forbidden and enabled otherwise, checked
        // each time data is bound.
        getView().setEnable(!isForbbinEdit(), new String[]{"flexpanelap", "upflexpanelap"});
    }

    protected F7ParamContext getModelF7Param() {
        return ModelListHelper.createTempModelF7Ctx2Erp(getView().getFormShowParameter()).setRptScheme(true);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if (event.getProperty().getName().equals(getModelSign())) {
            F7ParamContext modelF7Param = getModelF7Param();
            event.getCustomQFilters().add(modelF7Param.genQFilter());
            // The model picker gets the context's filter and also receives the same context
            // serialized under "f7params".
            event.getFormShowParameter().setCustomParam("f7params", ObjectSerialUtil.toByteSerialized(modelF7Param));
        } else if (event.getProperty().getName().equals("bizmodel")) {
            // Business models are limited to those that are effective for the current model and
            // this app.
            event.getCustomQFilters().add(new QFilter("id", "in", ErpMcRptSchemeHelper.getEffectiveBizModelId(getModelId(), getView().getFormShowParameter().getAppId())));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e.getProperty().getName().equals("model")) {
            Long modelId = IDUtils.toLong2(e.getChangeSet()[0].getNewValue());
            // Changing the model first clears the business model, then writes the helper's
            // field-to-value map for the new model with a business model id of 0.
            getModel().setValue("bizmodel", 0L);
            ErpMcRptSchemeHelper.getTargetModel(modelId, 0L).forEach((key, value) -> {
                getModel().setValue(key, value);
            });
        } else if (e.getProperty().getName().equals("bizmodel")) {
            Long bizModelId = IDUtils.toLong2(e.getChangeSet()[0].getNewValue());
            // A business model change writes the helper's map for the current model plus the new
            // business model, one field at a time.
            ErpMcRptSchemeHelper.getTargetModel(getModelId(), bizModelId).forEach((key, value) -> {
                getModel().setValue(key, value);
            });
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Save is cancelled when validateFail2ShowTips returns true for the view.
        if (operateKey.equals("save") && ControlValIfNullUtil.validateFail2ShowTips(getView())) {
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperateKey().equals("save") && args.getOperationResult().isSuccess()) {
            // Only a successful save clears the cached data for the scheme entity.
            SaveServiceHelper.clearDataEntityCache("epbs_mc_rptscheme");
        }
    }
}
