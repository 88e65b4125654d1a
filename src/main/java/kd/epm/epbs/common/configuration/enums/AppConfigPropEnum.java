package kd.epm.epbs.common.configuration.enums;

import kd.epm.epbs.common.bean.AppConfigPropBean;

/**
 * Configuration properties of an app (read through ConfigurationContext) with their defaults; the key
 * also names what a page keeps of the property in its page cache.
 */
public enum AppConfigPropEnum {
    /** The app's entity of models; by default the suite's own (epbs_model). */
    MODEL_FORM("modelform", "epbs_model"),
    /** The form a data role's assignments of the app are edited in. */
    DATA_ROLE_RIGHTAUTH_FORM("datarolerightauthform", null),
    /** How many dimensions a combination of a data role's assignment may have. */
    DATA_ROLE_RIGHTAUTH_MAXDIM("datarolerightauthmaxdim", "5");

    private final String key;
    private final String defaultValue;

    AppConfigPropEnum(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public AppConfigPropBean toBean() {
        return new AppConfigPropBean(key, defaultValue);
    }
}
