/*
 * Specialises the OLAP log report for audit logs. The default start time stays at today's
 * midnight, and a model whose audit parameter is off cannot stay selected. Field edits, applied
 * schemes and remembered user values each check isOpenAudit, which shows a tip naming the model
 * and reports false. Query validation repeats that check after the inherited rules.
 */
package kd.epm.epbs.formplugin.log.olap.v2;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.epm.epbs.business.log.audit.OlapAuditServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.IDUtils;

/**
 * 审计日志查询 report Plugin v2
 */
public class AuditOlapLogPluginV2 extends AbstractOlapLogFormPluginV2 {

    @Override
    protected FormShowParameter initFormPage() {
        FormShowParameter showParameter = super.initFormPage();
        return showParameter;
    }

    @Override
    protected boolean isAuditLog() {
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //对应 没有开起审计日志的 体系数据
        if (e.getProperty().getName().equals("model")
                && e.getChangeSet()[0].getNewValue() != null
                && !isOpenAudit()) {
            // A newly chosen model without auditing is cleared between beginInit and endInit,
            // before the inherited change handling runs.
            getView().getModel().beginInit();
            getView().getModel().setValue(e.getProperty().getName(), null);
            getView().getModel().endInit();
        }
        super.propertyChanged(e);
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        //切换到未开启审计的体系时，依然需要弹框提示体系未开审计
        if (scheme != null && !isOpenAudit(IDUtils.toLong2(scheme.get("model")))) {
            setValueAndAfterChangeUserMemoryKey("model", null);
            formatDimsFormPanel("model", null);

        } else {
            super.afterSetModelValue(scheme);
        }
    }

    @Override
    public boolean beforeChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
        //切换模型的时候判断是否开启了审计日志
        if (curNode.getControlKey().equals("model") && (value != null && !isOpenAudit(IDUtils.toLong2(value)))) {
            return formatDimsFormPanel("model", null);
        }

        return super.beforeChangeUserMemoryKey(curNode, value, bean);
    }

    /**
     * 模型id是否开启审计
     */
    private boolean isOpenAudit(Long modelId) {
        // A zero id counts as open, so having no model never shows this tip; only a nonzero model
        // with auditing off is rejected.
        if (modelId != 0 && !OlapAuditServiceHelper.isOpenAudit(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("体系“%s”参数EPM001未开启，请开启后再查询。",
                    "AuditOlapLogPluginV2_1", "epm-epbs-formplugin"
                    , new Object[]{ModelCacheHelper.getModelName(modelId)}));
            return false;
        }
        return true;
    }

    private boolean isOpenAudit() {
        return isOpenAudit(Long.valueOf(this.getModelId()));
    }

    @Override
    protected boolean verfiyData(ReportQueryParam param) {
        // Because of short-circuit order, the audit tip appears only once the inherited checks
        // have passed.
        return super.verfiyData(param) && isOpenAudit();
    }
}
