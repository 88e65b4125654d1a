/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

/** Writes records to the store (new ones get an id). */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            host.Store.get().save(obj);
        }
        return objects;
    }

    /** Drops what is kept in memory of the entity's records (the stand-in keeps nothing: it reads the store). */
    public static void clearDataEntityCache(String entityName) {
    }

    /** Writes records that are already stored. */
    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
