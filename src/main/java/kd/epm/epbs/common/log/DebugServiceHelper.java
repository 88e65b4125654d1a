package kd.epm.epbs.common.log;

import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;

/**
 * The debug flags are a parameter setting of no model, so they outlive the page that sets them.
 */
public class DebugServiceHelper {
    private static final String KEY = "epbsDebugSwitcher";

    public static DebugSwitcher getDebugSwitcher() {
        return new DebugSwitcher(ParamSettingServiceHelper.getInt(0L, KEY));
    }

    public static void saveDebugSwitcher(int mask) {
        ParamSettingServiceHelper.setValue(0L, KEY, String.valueOf(mask));
    }
}
