/*
 * Links a reporting tenant's executions to receive records at its group tenant through one custom
 * web API. Client calls identify the execution by this tenant's code and account plus the
 * execution id, find the group tenant from the stored distribution notice, and invoke either
 * notice or status. execute runs at the group and finds the receive record by that same pair.
 * Notice upserts the record with the scheme's target models and a waiting or cancelled state; any
 * other action returns the stored status and info.
 */
package kd.epm.epbs.business.erp.report.openapi;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.api.CustomApiHandler;
import kd.bos.openapi.client.CustomApiClient;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.enums.McSchemeRecordStatusEnum;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.report.enums.McRecSchemeStatusEnum;
import kd.epm.epbs.common.openapi.csty.CstyTenantInfo;

/**
 * The web API (epbs_mc_recnotice) between a reporting tenant and its group: "notice" tells the group of an
 * execution (a receive waiting, or cancelled when the execution was), "status" reads how the group's
 * receive of it stands ({status, info}; error 101 when the group has none).
 */
public class McRptSchemeWebApiService implements CustomApiHandler {
    public static final String API = "epbs_mc_recnotice";

    public static CustomApiResult<Object> sendRecNotice2Master(McRptSchemeBean bean) {
        Map<String, Object> params = key(bean);
        params.put("action", "notice");
        params.put("number", bean.getNumber());
        params.put("name", bean.getNameString());
        // The group is given the scheme's target model and business model, which are the group's
        // own.
        params.put("model", bean.getTarModelId());
        params.put("bizmodel", bean.getTarBizModelId());
        // Needs the detail to be set. A cancelled execution maps to CANCEL_RECEIVE and any other
        // state to WAIT: status "C" sends "5", while "2" sends "1".
        boolean cancelled = McSchemeRecordStatusEnum.CANCEL.getNumber().equals(bean.getDetail().getStatus());
        params.put("status", (cancelled ? McRecSchemeStatusEnum.CANCEL_RECEIVE : McRecSchemeStatusEnum.WAIT).getCode());
        return call(bean, params);
    }

    public static CustomApiResult<Object> sendCheckStatus2Master(McRptSchemeBean bean) {
        Map<String, Object> params = key(bean);
        params.put("action", "status");
        return call(bean, params);
    }

    private static CustomApiResult<Object> call(McRptSchemeBean bean, Map<String, Object> params) {
        // Looked up by the scheme's source model and business model, the ones that received the
        // distribution notice.
        CstyTenantInfo master = McRptSchemeBean.queryTenantBean(bean.getModelId(), bean.getBizModelId());
        if (master == null) {
            // Uses code 101, the same code the group answers when it has no record.
            return CustomApiResult.fail("101", ResManager.loadKDString("找不到集团租户。", "McRptSchemeWebApiService_0", "epm-epbs-business"));
        }
        return CustomApiClient.invoke(master.getUrl(), API, params);
    }

    private static Map<String, Object> key(McRptSchemeBean bean) {
        Map<String, Object> params = new HashMap<>();
        // The caller's tenant code and account joined by a colon; together with srcbatchid it
        // forms the key that execute looks up.
        params.put("tenantinfo", RequestContext.get().getTenantCode() + ":" + RequestContext.get().getAccountId());
        params.put("srcbatchid", bean.getDetail().getId());
        return params;
    }

    @Override
    public CustomApiResult<Object> execute(Map<String, Object> params) {
        // srcbatchid must be present, because a missing value throws before any action is handled.
        QFilter key = new QFilter("tenantinfo", "=", params.get("tenantinfo")).and("srcbatchid", "=", Long.valueOf(params.get("srcbatchid").toString()));
        DynamicObject rec = BusinessDataServiceHelper.loadSingle("epbs_mc_recscheme", "id,number,name,model,bizmodel,tenantinfo,srcbatchid,status,info,"
                + "createtime,modifytime", key.toArray());
        if ("notice".equals(params.get("action"))) {
            // Only a new record gets the key fields and create time; a repeated notice keeps those
            // and overwrites the rest.
            if (rec == null) {
                rec = BusinessDataServiceHelper.newDynamicObject("epbs_mc_recscheme");
                rec.set("tenantinfo", params.get("tenantinfo"));
                rec.set("srcbatchid", Long.valueOf(params.get("srcbatchid").toString()));
                rec.set("createtime", new Date());
            }
            rec.set("number", params.get("number"));
            rec.set("name", params.get("name"));
            rec.set("model", params.get("model"));
            rec.set("bizmodel", params.get("bizmodel"));
            // Overwrites the stored status, so a resent notice sets the receive back to WAIT or
            // CANCEL_RECEIVE.
            rec.set("status", params.get("status"));
            rec.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{rec});
            return CustomApiResult.success(rec.getPkValue());
        }
        // Every action other than notice, status included, reaches this point.
        if (rec == null) {
            return CustomApiResult.fail("101", ResManager.loadKDString("集团没有该上报记录。", "McRptSchemeWebApiService_1", "epm-epbs-business"));
        }
        // Answers with a map of the record's status code and message.
        Map<String, Object> state = new HashMap<>();
        state.put("status", rec.getString("status"));
        state.put("info", rec.getString("info"));
        return CustomApiResult.success(state);
    }
}
