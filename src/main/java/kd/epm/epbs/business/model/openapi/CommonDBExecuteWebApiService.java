/*
 * Runs a query on behalf of another tenant. invokeApi packs the request under the keys formId,
 * fields, filter and appNum and sends it to the tenant's URL under the API name. execute, on the
 * receiving tenant, reads formId, fields and filter back, runs the query and returns the rows. The
 * key names must match on both sides.
 */
package kd.epm.epbs.business.model.openapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.openapi.api.CustomApiHandler;
import kd.bos.openapi.client.CustomApiClient;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.openapi.bean.EpbsCommonWebApiRequest;
import kd.epm.epbs.common.openapi.csty.CstyTenantInfo;

/**
 * The web API (epbs_commondbexecute) that runs a query at another tenant: an entity, fields and a filter;
 * the answer is the rows, each a map of the selected fields.
 */
public class CommonDBExecuteWebApiService implements CustomApiHandler {
    public static final String API = "epbs_commondbexecute";

    public CustomApiResult<Object> invokeApi(CstyTenantInfo tenant, EpbsCommonWebApiRequest request) {
        Map<String, Object> params = new HashMap<>();
        params.put("formId", request.getFormId());
        params.put("fields", request.getFields());
        // The filter travels as serialized text, so execute can rebuild it with
        // QFilter.fromSerializedString.
        params.put("filter", request.getQFilterText());
        params.put("appNum", request.getAppNum());
        return CustomApiClient.invoke(tenant == null ? null : tenant.getUrl(), API, params);
    }

    @Override
    public CustomApiResult<Object> execute(Map<String, Object> params) {
        Object filter = params.get("filter");
        // With no filter sent, an empty filter array is passed and the query is not narrowed.
        QFilter[] filters = filter == null ? new QFilter[0] : QFilter.fromSerializedString(filter.toString()).toArray();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(String.valueOf(params.get("formId")), String.valueOf(params.get("fields")), filters)) {
            Map<String, Object> m = new LinkedHashMap<>();
            // A row's properties are the selected fields or their aliases, so the map keys keep
            // the order of the fields text.
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                m.put(p.getName(), row.get(p.getName()));
            }
            rows.add(m);
        }
        // When nothing matches, the answer is still a success, carrying an empty list.
        return CustomApiResult.success(rows);
    }
}
