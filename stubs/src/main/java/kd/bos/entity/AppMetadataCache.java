/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** The apps: rows of bos_devportal_bizapp, found by number. */
public class AppMetadataCache {
    /** An app; its id is its row's id. */
    public static class AppInfo {
        private final String id;

        AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /** The app of this number; null when there is none. */
    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject app = host.Store.get().query("bos_devportal_bizapp", "id", new QFilter("number", "=", appNumber).toArray(), null, 1)
                .stream().findFirst().orElse(null);
        return app == null ? null : new AppInfo(app.getString("id"));
    }
}
