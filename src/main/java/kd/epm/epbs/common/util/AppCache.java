package kd.epm.epbs.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The apps of the platform (records of bos_devportal_bizapp): the number of each app by its id.
 */
public class AppCache {
    private final Map<Long, String> app = new LinkedHashMap<>();

    public AppCache() {
        for (DynamicObject row : QueryServiceHelper.query("bos_devportal_bizapp", "id,number", null)) {
            app.put(row.getLong("id"), row.getString("number"));
        }
    }

    /** App numbers by app id. */
    public Map<Long, String> getApp() {
        return app;
    }

    /** The id of the app of this number; null for an unknown app. */
    public Long getId(String appNum) {
        return app.entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(appNum)).map(Map.Entry::getKey).findFirst().orElse(null);
    }
}
