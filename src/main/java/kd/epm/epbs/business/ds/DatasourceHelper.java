package kd.epm.epbs.business.ds;

import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * Data sources may be kept apart by app: the parameter setting "isEnableIsolationAppNum" switches it on.
 */
public class DatasourceHelper {
    public static boolean isEnableIsolationAppNum() {
        return ParamSettingServiceHelper.getBoolean(0L, "isEnableIsolationAppNum");
    }

    /** The app number data sources of this page's app are kept under; empty for the base services. */
    public static String getIsolationAppNum(String appId) {
        AppTypeEnum app = AppTypeEnum.getEnumByAppnum(appId);
        return app == null || app == AppTypeEnum.EPBS ? "" : app.getAppNum();
    }
}
