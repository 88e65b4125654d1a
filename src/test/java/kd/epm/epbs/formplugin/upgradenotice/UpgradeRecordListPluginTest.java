/*
 * Tests upgrade records in two ways: opening an app's page runs that app's pending records, and
 * the upgrade-record list runs the rows the user ticks and then opens the log list. Each record's
 * status is read straight from the store, with "0" for not yet run and "1" for run.
 */
package kd.epm.epbs.formplugin.upgradenotice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

class UpgradeRecordListPluginTest extends HostTry {
    @BeforeEach
    void records() {
        // Each test starts from three records, all at status "0"; record 40 belongs to app epbs,
        // and records 41 and 42 belong to app eb.
        Store.get().insert("epbs_upgrade_record", Map.of("id", 40, "number", "admin_funperm", "appnum", "epbs", "status", "0"));
        Store.get().insert("epbs_upgrade_record", Map.of("id", 41, "number", "epml_caltog_upgrade", "appnum", "eb", "status", "0"));
        Store.get().insert("epbs_upgrade_record", Map.of("id", 42, "number", "other", "appnum", "eb", "status", "0"));
    }

    private String status(long id) {
        // Reads one record's status back from the store by id, so the assertions check what was
        // saved.
        return QueryServiceHelper.queryOne("epbs_upgrade_record", "status", new kd.bos.orm.query.QFilter("id", "=", id).toArray()).getString("status");
    }

    @Test
    void appPageRunsItsPendingUpgradesWhenItOpens() {
        run("open epbs_apphome appId=epbs");
        assertEquals("1", status(40));
        assertEquals("0", status(41));
        // Record 42 is also under eb but stays at "0", so opening the eb page runs only record 41
        // here.
        run("open epbs_mainpage appId=eb");
        assertEquals("1", status(41));
        assertEquals("0", status(42));
    }

    @Test
    void selectedRecordsAreUpgradedPerAppAndTheLogListOpens() {
        run("enter bos_list billFormId=epbs_upgrade_record appId=epbs");
        // With no row ticked, the button reports the error and upgrades nothing.
        assertEquals("[epbs_upgrade_record] error: 请选择需要升级的记录。", run("item toolbarap btn_excute"));
        // Ticks list rows 0 and 2, which the status checks below show are records 40 and 42, one
        // from each app.
        assertTrue(run("select billlistap 0,2", "item toolbarap btn_excute").startsWith("[epbs_upgrade_record] success: 执行成功。"));
        assertEquals("1", status(40));
        assertEquals("0", status(41));
        assertEquals("1", status(42));
        String log = run("item toolbarap btn_viewlog");
        assertTrue(log.contains("[epbs_upgrade_log] opened list bos_list as Modal"));
        // The log holds one row per upgraded record, each with its app and a success result.
        assertTrue(log.contains("number=admin_funperm, appnum=epbs, result=升级成功。}") && log.contains("number=other, appnum=eb, result=升级成功。}"), log);
    }
}
