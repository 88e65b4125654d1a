/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;

/** Deletes records (with their entry rows) from the store. */
public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return host.Store.get().delete(entityName, host.Store.get().primaryKeys(entityName, filters, null, -1));
    }
}
