package kd.epm.epbs.common.configuration.factory;

import kd.epm.epbs.common.bean.AppConfigPropBean;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;

/**
 * App configuration: a property of an app is the system property "epbs.&lt;app&gt;.&lt;key&gt;", else its default.
 */
public enum ConfigurationContext {
    INSTANCE;

    public String loadProp(String appNum, AppConfigPropBean prop) {
        return System.getProperty("epbs." + appNum + "." + prop.getPropKey(), prop.getDefaultValue());
    }

    public String loadProp(String appNum, AppConfigPropEnum prop) {
        return loadProp(appNum, prop.toBean());
    }
}
