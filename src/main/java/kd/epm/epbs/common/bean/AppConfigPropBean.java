package kd.epm.epbs.common.bean;

import java.io.Serializable;

/**
 * A configuration property of an app and the value it has when nobody set it.
 */
public class AppConfigPropBean implements Serializable {
    private final String propKey;
    private final String defaultValue;

    public AppConfigPropBean(String propKey, String defaultValue) {
        this.propKey = propKey;
        this.defaultValue = defaultValue;
    }

    public String getPropKey() {
        return propKey;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
