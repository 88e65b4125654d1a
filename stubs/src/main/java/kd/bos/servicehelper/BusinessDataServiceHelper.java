/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/** Whole records (entry rows and base data loaded) from the store. */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(host.Meta.require(entityName).entityType());
    }

    /**
     * This stub ignores selectProperties and returns the first matching record with every field
     * read. The platform's helper reads only the listed properties.
     */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = host.Store.get().load(entityName, filters, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The record of this key (every field is read). */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return host.Store.get().loadOne(entityName, pk);
    }

    /** The first records (at most top) that pass the filters, in this order. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        java.util.List<DynamicObject> list = host.Store.get().load(entityName, filters, orderBy);
        return list.subList(0, Math.min(top, list.size())).toArray(new DynamicObject[0]);
    }

    /** The records that pass the filters, in this order. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return host.Store.get().load(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return host.Store.get().loadOne(entityName, pk);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return host.Store.get().load(entityName, filters, null).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return load(type.getName(), "", new QFilter[]{new QFilter("id", "in", pks)});
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        host.Store.get().delete(type.getName(), java.util.Arrays.asList(pks));
    }

    /**
     * This stub reads the store on every call. The platform's helper serves the record from its
     * cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return host.Store.get().loadOne(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return host.Store.get().loadOne(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(type.getName(), new QFilter[]{new QFilter("id", "in", pks)});
    }

    /**
     * This stub also skips the cache and reads the store on every call. The records are keyed by
     * primary key in load order.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : host.Store.get().load(entityName, filters, null)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
