/*
 * Provides both sides of one custom web API over the execution detail log of distributions at
 * another tenant. The client methods count and queryDataSet serialize a QFilter, add an action,
 * call the tenant's URL and turn the answer into an in-memory DataSet. execute runs at the called
 * tenant: it rebuilds the filters, queries the log newest first and returns either the row count
 * or a slice of up to BATCH rows as field maps. Both sides use FIELDS, so the slice's map keys and
 * the DataSet's column order stay matched.
 */
package kd.epm.epbs.business.erp.openapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.api.CustomApiHandler;
import kd.bos.openapi.client.CustomApiClient;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.openapi.csty.CstyTenantInfo;
import kd.epm.epbs.common.openapi.csty.CtsyTenantServiceHelper;

/**
 * The web API (epbs_mc_execlog) that reads a receiving tenant's execution detail log of distributions
 * (epbs_mc_execdetaillog): how many rows a filter selects, and a batch of 1000 rows from an index.
 */
public class McExecuteDetailLogWebApiService implements CustomApiHandler {
    public static final String API = "epbs_mc_execlog";
    /**
     * Size of one slice in execute: from start 2000 it returns rows 2000 to 2999 at most.
     */
    public static final int BATCH = 1000;
    private static final String ENTITY = "epbs_mc_execdetaillog";
    /**
     * These columns are read at the tenant and also laid out in each DataSet row, in this order,
     * so a change here affects both sides at once.
     */
    private static final String[] FIELDS = {"id", "schemeid", "strategynum", "strategyname", "tarmodel", "tarmodelname", "tarbizmodel",
            "tarbizmodelname", "bizname", "opdate", "status", "msg"};

    /** One row, "count": the rows the filter selects at the tenant. */
    public static DataSet count(Long tenantId, QFilter filter) {
        Map<String, Object> params = params(filter);
        // Unlike queryDataSet, no scheme id is sent, so the count covers whatever the filter alone
        // selects.
        params.put("action", "count");
        CustomApiResult<Object> r = CustomApiClient.invoke(url(tenantId), API, params);
        // A failed call yields a count of 0 rather than an error, so an unreachable tenant looks
        // like an empty log.
        Object n = r.isStatus() ? r.getData() : 0;
        return new CollectionDataSet((Environment) Algo.create("mcexeclogcount"), Collections.singletonList(new Object[]{n}),
                new RowMeta(new String[]{"count"}, new DataType[]{DataType.LongType}));
    }

    /** The batch of rows of the scheme from startIndex (newest first); none when the tenant does not answer. */
    @SuppressWarnings("unchecked")
    public static DataSet queryDataSet(Long schemeId, Long tenantId, QFilter filter, int startIndex) {
        Map<String, Object> params = params(filter);
        params.put("action", "query");
        params.put("schemeid", schemeId);
        params.put("start", startIndex);
        CustomApiResult<Object> r = CustomApiClient.invoke(url(tenantId), API, params);
        List<Object[]> rows = new ArrayList<>();
        // Any answer other than a successful list leaves rows empty, giving a DataSet that has the
        // columns but no rows.
        if (r.isStatus() && r.getData() instanceof List) {
            for (Object o : (List<Object>) r.getData()) {
                // Each element is a field-name map as built in execute; a field absent from it
                // becomes null in the row.
                Map<String, Object> m = (Map<String, Object>) o;
                Object[] row = new Object[FIELDS.length];
                for (int i = 0; i < FIELDS.length; i++) {
                    // a time travels as its milliseconds
                    row[i] = "opdate".equals(FIELDS[i]) && m.get(FIELDS[i]) instanceof Number ? new java.util.Date(((Number) m.get(FIELDS[i])).longValue())
                            : m.get(FIELDS[i]);
                }
                rows.add(row);
            }
        }
        // Every column is typed AnyType, since the answer's values carry no declared types.
        DataType[] types = new DataType[FIELDS.length];
        java.util.Arrays.fill(types, DataType.AnyType);
        return new CollectionDataSet((Environment) Algo.create("mcexeclog"), rows, new RowMeta(FIELDS, types));
    }

    private static String url(Long tenantId) {
        CstyTenantInfo tenant = CtsyTenantServiceHelper.get(tenantId);
        // A tenant the helper does not know gives a null URL, which is passed on to the client
        // call as is.
        return tenant == null ? null : tenant.getUrl();
    }

    private static Map<String, Object> params(QFilter filter) {
        Map<String, Object> params = new HashMap<>();
        // A null filter is sent as a null parameter, and execute then adds no filter for it.
        params.put("filter", filter == null ? null : filter.toSerializedString());
        return params;
    }

    @Override
    public CustomApiResult<Object> execute(Map<String, Object> params) {
        List<QFilter> filters = new ArrayList<>();
        if (params.get("filter") != null) {
            filters.add(QFilter.fromSerializedString(params.get("filter").toString()));
        }
        if (params.get("schemeid") != null) {
            filters.add(new QFilter("schemeid", "=", Long.valueOf(params.get("schemeid").toString())));
        }
        // Reads every matching row, ordered newest opdate first with id as the tie-break, so
        // slices taken by separate calls follow one stable order. The count action uses the size
        // of this same result.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, String.join(",", FIELDS), filters.toArray(new QFilter[0]), "opdate desc,id desc");
        if ("count".equals(params.get("action"))) {
            return CustomApiResult.success(rows.size());
        }
        // A missing start means 0, and a start at or past the row count gives an empty batch.
        int start = params.get("start") == null ? 0 : Integer.parseInt(params.get("start").toString());
        List<Map<String, Object>> batch = new ArrayList<>();
        // Stops at whichever comes first, the end of rows or start + BATCH: 2500 rows read from
        // start 2000 give 500 entries.
        for (int i = start; i < rows.size() && i < start + BATCH; i++) {
            DynamicObject row = rows.get(i);
            Map<String, Object> m = new LinkedHashMap<>();
            for (String f : FIELDS) {
                m.put(f, row.get(f));
            }
            batch.add(m);
        }
        return CustomApiResult.success(batch);
    }
}
