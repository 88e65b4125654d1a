/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;

/** Deletes records (with their entry rows) from the store. */
public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return host.Store.get().delete(entityName, host.Store.get().primaryKeys(entityName, filters, null, -1));
    }

    /** Deletes the records of these keys. */
    public static void delete(kd.bos.dataentity.metadata.IDataEntityType type, Object[] pks) {
        host.Store.get().delete(type.getName(), java.util.Arrays.asList(pks));
    }
}
