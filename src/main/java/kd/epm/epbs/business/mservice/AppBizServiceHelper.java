package kd.epm.epbs.business.mservice;

import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * Reaches the service of an app of the suite. All apps run in this process, so the service works here.
 */
public class AppBizServiceHelper {
    public static AppBizService proxy(AppTypeEnum appType) {
        return new AppBizService(appType);
    }
}
