/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** Plain rows of selected fields from the store. */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return host.Store.get().query(entityName, selectFields, filters, orderBy, top);
    }

    /**
     * This stub ignores algoKey, while the platform's helper uses it as the key of the data set
     * query it runs.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return DataSet.of(query(entityName, selectFields, filters, orderBy, -1));
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return host.Store.get().exists(entityName, filters);
    }

    /** Whether the record of this primary key exists (a filter given instead selects the records). */
    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, pk instanceof QFilter ? ((QFilter) pk).toArray() : new QFilter("id", "=", pk).toArray());
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        return host.Store.get().primaryKeys(entityName, filters, orderBy, top);
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBy, int top) {
        return host.Store.get().primaryKeys(entityName, filters, orderBy, top);
    }
}
