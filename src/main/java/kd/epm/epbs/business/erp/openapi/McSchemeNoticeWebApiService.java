/*
 * Carries distribution notices between tenants through one custom web API with three actions. The
 * static client methods build a parameter map keyed by scheme, batch id, target model and target
 * business model and invoke it at the receiving tenant's URL. execute runs at the receiver: it
 * loads the single notice matching that key and then upserts it with a to-do, overwrites its
 * status, or just reports it. Every action addresses the notice by the same four-number key, so a
 * repeated notice for one key updates one row instead of adding another.
 */
package kd.epm.epbs.business.erp.openapi;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.api.CustomApiHandler;
import kd.bos.openapi.client.CustomApiClient;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;
import kd.epm.epbs.common.openapi.csty.CstyTenantInfo;

/**
 * The web API (epbs_mc_schemenotice) by which a sending tenant tells a receiving tenant of a distribution:
 * "notice" stores the notice (and a to-do for the receiver), "status" sets its state, "query" reads its state.
 * The client side calls the receiving tenant; the server side runs there, on its notices.
 */
public class McSchemeNoticeWebApiService implements CustomApiHandler {
    public static final String API = "epbs_mc_schemenotice";
    private static final String ENTITY = "epbs_mc_scheme_notice";

    /** Sends the notice of one target of a batch (scheme, batchid, srcmodel, ..., tarmodel, tarbizmodel, tenantinfo). */
    public static CustomApiResult<Object> notice(CstyTenantInfo tenant, Map<String, Object> notice) {
        // Copies the caller's map so that adding the action leaves it unchanged; the map must
        // carry the key fields and the names that execute stores.
        Map<String, Object> params = new HashMap<>(notice);
        params.put("action", "notice");
        // A null tenant gives a null URL, which is passed on to the client call.
        return CustomApiClient.invoke(tenant == null ? null : tenant.getUrl(), API, params);
    }

    public static CustomApiResult<Object> updateStatus(CstyTenantInfo tenant, long schemeId, long batchId, long tarModel, long tarBizModel, McSchemeNoticeStatusEnum status) {
        Map<String, Object> params = key(schemeId, batchId, tarModel, tarBizModel);
        params.put("action", "status");
        // Sent as the enum's code string, which execute stores as it comes and compares with
        // CANCEL's code.
        params.put("status", status.getCode());
        return CustomApiClient.invoke(tenant == null ? null : tenant.getUrl(), API, params);
    }

    /** The notice's state code; the answer fails when there is no such notice. */
    public static CustomApiResult<Object> queryStatus(CstyTenantInfo tenant, long schemeId, long batchId, long tarModel, long tarBizModel) {
        Map<String, Object> params = key(schemeId, batchId, tarModel, tarBizModel);
        params.put("action", "query");
        return CustomApiClient.invoke(tenant == null ? null : tenant.getUrl(), API, params);
    }

    /**
     * The four values that identify one notice; execute builds its filter from exactly these
     * names.
     */
    private static Map<String, Object> key(long schemeId, long batchId, long tarModel, long tarBizModel) {
        Map<String, Object> params = new HashMap<>();
        params.put("scheme", schemeId);
        params.put("batchid", batchId);
        params.put("tarmodel", tarModel);
        params.put("tarbizmodel", tarBizModel);
        return params;
    }

    @Override
    public CustomApiResult<Object> execute(Map<String, Object> params) {
        // String.valueOf turns a missing action into the text "null", which matches no branch and
        // so takes the query path.
        String action = String.valueOf(params.get("action"));
        // Each key part goes through number, so a missing or empty one filters on 0.
        QFilter key = new QFilter("scheme", "=", number(params, "scheme")).and("batchid", "=", number(params, "batchid"))
                .and("tarmodel", "=", number(params, "tarmodel")).and("tarbizmodel", "=", number(params, "tarbizmodel"));
        DynamicObject notice = BusinessDataServiceHelper.loadSingle(ENTITY, "id,scheme,batchid,srcmodel,srcbizmodel,srcmodelname,srcbizmodelname,"
                + "schemename,tarmodel,tarbizmodel,appnum,tenantinfo,status,createtime", key.toArray());
        if ("notice".equals(action)) {
            // A notice is refused with error 102 when the target model does not exist at this
            // tenant, and nothing is saved.
            if (QueryServiceHelper.queryOne("epbs_model", "id", new QFilter("id", "=", number(params, "tarmodel")).toArray()) == null) {
                return CustomApiResult.fail("102", "no target model " + params.get("tarmodel"));
            }
            // Reuses the row found by the key, so resending a notice resets its fields, status and
            // create time instead of duplicating it.
            if (notice == null) {
                notice = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            }
            for (String f : new String[]{"scheme", "batchid", "srcmodel", "srcbizmodel", "tarmodel", "tarbizmodel"}) {
                notice.set(f, number(params, f));
            }
            // Names and tenant info are stored as strings; McRptSchemeBean.queryTenantBean later
            // splits this entity's tenantinfo at its first colon.
            for (String f : new String[]{"srcmodelname", "srcbizmodelname", "schemename", "appnum", "tenantinfo"}) {
                notice.set(f, params.get(f) == null ? null : params.get(f).toString());
            }
            // Every notice, new or resent, goes back to NOTICE, replacing an earlier RECEIVED or
            // CANCEL.
            notice.set("status", McSchemeNoticeStatusEnum.NOTICE.getCode());
            notice.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{notice});
            // The notice is saved first so it has a primary key to link to; a to-do is added only
            // when none refers to this notice yet.
            if (QueryServiceHelper.queryOne("epbs_mc_todo", "id", new QFilter("notice", "=", notice.getPkValue()).toArray()) == null) {
                DynamicObject todo = BusinessDataServiceHelper.newDynamicObject("epbs_mc_todo");
                todo.set("scheme", number(params, "scheme"));
                todo.set("batchid", number(params, "batchid"));
                todo.set("tarmodel", number(params, "tarmodel"));
                todo.set("notice", notice.getPkValue());
                SaveServiceHelper.save(new DynamicObject[]{todo});
            }
            return CustomApiResult.success(notice.getPkValue());
        }
        // The status and query actions need an existing notice and otherwise answer with error
        // 101.
        if (notice == null) {
            return CustomApiResult.fail("101", "no notice");
        }
        if ("status".equals(action)) {
            // The status value is stored as sent.
            notice.set("status", params.get("status"));
            SaveServiceHelper.save(new DynamicObject[]{notice});
            // Cancelling also deletes the notice's to-do, so the receiver no longer sees work for
            // it; other statuses leave the to-do in place.
            if (McSchemeNoticeStatusEnum.CANCEL.getCode().equals(params.get("status"))) {
                DeleteServiceHelper.delete("epbs_mc_todo", new QFilter("notice", "=", notice.getPkValue()).toArray());
            }
        }
        // Both status and query answer with the stored code, so status echoes the value it just
        // saved.
        return CustomApiResult.success(notice.getString("status"));
    }

    private static long number(Map<String, Object> params, String key) {
        Object v = params.get(key);
        // Accepts a Number, a numeric string, or null or empty as 0, while any other string throws
        // NumberFormatException. For example "42" gives 42L and "" gives 0L.
        return v instanceof Number ? ((Number) v).longValue() : v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }
}
