/*
 * Redirects a form or list page to a replacement page shown in the current form, using a fixed map
 * from the source id to a target form id and extra custom params. afterBindData picks the source
 * id (the bill form id for list pages, the form id otherwise), builds a new show parameter with
 * the caller's custom params plus the target's own, and shows it. For the two data-source menu ids
 * it also stores a "1" flag in the common cache under the new page id. preOpenForm reads that flag
 * to cancel a later open of a data-source menu list with the same page id.
 */
package kd.epm.epbs.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;

public class ForwardPlugin extends AbstractFormPlugin {
    /**
     * Keys are source form or bill form ids; values say which form replaces them.
     */
    private static final Map<String, TargetForm> FORM_MAP = new HashMap<>(16);

    static {
        FORM_MAP.put("epm_datasource", new TargetForm("epbs_datasource"));
        FORM_MAP.put("bcm_datasourceedit", new TargetForm("epbs_datasource"));
        FORM_MAP.put("eb_param_setting", new TargetForm("epbs_param_setlist"));
        // The two audit-log ids share one TargetForm instance, so both get type "1", and any later
        // param added to it applies to both.
        TargetForm auditLogForm = new TargetForm("epbs_olap_log");
        auditLogForm.addCustomParams("type", "1");
        FORM_MAP.put("eb_olapdataauditlog", auditLogForm);
        FORM_MAP.put("bcm_audit_log", auditLogForm);
    }

    /**
     * Pairs a target form id with custom params that are merged into the forwarding show
     * parameter.
     */
    static class TargetForm {
        private String formId;
        private Map<String, Object> customParams = new HashMap<>(16);

        public TargetForm(String formId) {
            this.formId = formId;
        }

        public void addCustomParams(String paramKey, Object param) {
            customParams.put(paramKey, param);
        }

        public String getFormId() {
            return formId;
        }

        public Map<String, Object> getCustomParams() {
            return customParams;
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Cancels only list pages whose bill form id is a data-source menu id and whose
        // "epbs_datasource" + page id cache entry is "1", the flag afterBindData stores.
        if(e.getFormShowParameter() instanceof ListShowParameter && isDataSourceMenu(((ListShowParameter) e.getFormShowParameter()).getBillFormId()) && "1".equals(GlobalCacheServiceHelper.getCommonCache().getIfPresent("epbs_datasource"+e.getFormShowParameter().getPageId()))){
            e.setCancel(true);
        }
    }

    private boolean isDataSourceMenu(String formId){
        return "bcm_datasourceedit".equals(formId) || "epm_datasource".equals(formId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        if (formShowParameter instanceof ListShowParameter) {
            String formId = ((ListShowParameter) formShowParameter).getBillFormId();

            TargetForm targetForm = FORM_MAP.get(formId);
            if (targetForm != null) {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setHasRight(true);
                //数据源菜单打开数据源新页面
                if(isDataSourceMenu(formId)){
                    // Gives the forwarded page a predictable id, e.g. source page id "p1" yields
                    // "epbs_datasourcep1", so preOpenForm can rebuild the same cache key.
                    showParameter.setPageId("epbs_datasource"+formShowParameter.getPageId());
                    GlobalCacheServiceHelper.getCommonCache().put(showParameter.getPageId(),"1");
                }
                showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
                showParameter.setBillFormId(targetForm.getFormId());
                // The caller's custom params map is handed straight to the target, with the target's own.
                showParameter.setCustomParams(customParams);
                // Target params are written after the caller's, so on a shared key such as "type"
                // the target's value wins.
                showParameter.getCustomParams().putAll(targetForm.getCustomParams());
                if("bcm_datasourceedit".equals(formId)){
                    // Only the bcm edit entry opens the data-source list with single selection.
                    showParameter.setMultiSelect(false);
                }
                this.getView().showForm(showParameter);
            }
        } else {
            // Non-list pages are matched by form id and forwarded as a plain form, with no cache
            // flag and no selection setting.
            String formId = formShowParameter.getFormId();

            TargetForm targetForm = FORM_MAP.get(formId);
            if (targetForm != null) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setHasRight(true);
                showParameter.setFormId(targetForm.getFormId());
                showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
                showParameter.setCustomParams(customParams);
                showParameter.getCustomParams().putAll(targetForm.getCustomParams());

                this.getView().showForm(showParameter);
            }
        }
    }
}
