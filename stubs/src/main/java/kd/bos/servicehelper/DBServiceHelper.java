/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.servicehelper;

/** New record ids from the store's sequence. */
public class DBServiceHelper {
    public static long genGlobalLongId() {
        return host.Store.get().newId();
    }

    public static long[] genLongIds(String entityOrTable, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = host.Store.get().newId();
        }
        return ids;
    }
}
