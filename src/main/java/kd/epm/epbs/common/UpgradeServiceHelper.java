/*
 * Finds the app by its number, collects the ids of the named upgrade records of that app whose
 * status is not 1, and hands them to the app's service in one upgrade call.
 */
package kd.epm.epbs.common;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.common.bean.EpbsAppContext;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * Runs the upgrade records (epbs_upgrade_record) of an app that have not run yet.
 */
public class UpgradeServiceHelper {
    public static void batchExcuteUpgradeByAppHome(String appId, List<String> upgradeNumbers) {
        AppTypeEnum app = AppTypeEnum.getEnumByAppnum(appId);
        // An unknown app number ends the call quietly, with nothing run.
        if (app == null) {
            return;
        }
        QFilter pending = new QFilter("number", "in", upgradeNumbers).and(new QFilter("appnum", "=", app.getAppNum()))
                .and(new QFilter("status", "!=", "1"));
        List<Long> ids = QueryServiceHelper.query("epbs_upgrade_record", "id", pending.toArray()).stream()
                .map(r -> r.getLong("id")).collect(Collectors.toList());
        // An empty list skips the service, so nothing is called when no record is pending.
        if (!ids.isEmpty()) {
            AppBizServiceHelper.proxy(app).upgrade(new EpbsAppContext<>(app, ids));
        }
    }
}
