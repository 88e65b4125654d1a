package kd.epm.epbs.business.model.openapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.openapi.api.CustomApiHandler;
import kd.bos.openapi.client.CustomApiClient;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.openapi.csty.CstyTenantInfo;

/**
 * The web API (epbs_querynamenumber) that gives the numbers and names of records of another tenant: for
 * each entity asked, by id, {id, number, name}; the name comes as a map language to text.
 */
public class QueryNameNumberDBWebApiService implements CustomApiHandler {
    public static final String API = "epbs_querynamenumber";

    /** Collects the records to ask for, by entity. */
    public static class ParamBuilder {
        private final Map<String, Set<Long>> ids = new LinkedHashMap<>();

        public ParamBuilder addParam(String entity, Long id) {
            if (entity != null && id != null && id != 0L) {
                ids.computeIfAbsent(entity, k -> new LinkedHashSet<>()).add(id);
            }
            return this;
        }

        /** The answer of the tenant ({entity: {id: {id, number, name}}}); null when it did not answer. */
        public JSONObject build(CstyTenantInfo tenant) {
            Map<String, Object> params = new HashMap<>();
            params.put("ids", ids);
            CustomApiResult<Object> r = CustomApiClient.invoke(tenant == null ? null : tenant.getUrl(), API, params);
            return r.isStatus() && r.getData() instanceof JSONObject ? (JSONObject) r.getData() : null;
        }
    }

    /** The record of the entity and id in an answer; null when it is not there. */
    public static JSONObject resovleResult(JSONObject res, String entity, Long id) {
        if (res == null || entity == null || id == null || res.getJSONObject(entity) == null) {
            return null;
        }
        return res.getJSONObject(entity).getJSONObject(String.valueOf(id));
    }

    @Override
    @SuppressWarnings("unchecked")
    public CustomApiResult<Object> execute(Map<String, Object> params) {
        Map<String, Object> answer = new LinkedHashMap<>();
        Map<String, Object> asked = (Map<String, Object>) params.get("ids");
        for (Map.Entry<String, Object> e : asked.entrySet()) {
            List<Long> ids = new ArrayList<>();
            ((List<Object>) e.getValue()).forEach(o -> ids.add(Long.valueOf(o.toString())));
            Map<String, Object> records = new LinkedHashMap<>();
            for (DynamicObject row : QueryServiceHelper.query(e.getKey(), "id,number,name", new QFilter("id", "in", ids).toArray())) {
                Map<String, Object> record = new LinkedHashMap<>();
                record.put("id", row.getLong("id"));
                record.put("number", row.getString("number"));
                record.put("name", new LinkedHashMap<>(new LocaleString(row.getString("name"))));
                records.put(String.valueOf(row.getLong("id")), record);
            }
            answer.put(e.getKey(), records);
        }
        return CustomApiResult.success(answer);
    }
}
