/*
 * Stores two current and two old operation logs under bizapp 1, 2 and 3, then opens the operation
 * log for app epbs. Only the row of bizapp 1 is listed, and the history button opens the old logs
 * as a new tab holding just the bizapp 2 row. Pressing the button again only activates that tab.
 */
package kd.epm.epbs.formplugin.log.bosLog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.epm.epbs.HostTry;

class EpbsLogOperactionListPluginTest extends HostTry {
    @Test
    void operationLogShowsTheSuitesAppsAndOpensTheHistoryOnce() {
        run("data datasources-and-logs.json");
        Store.get().insert("bos_log_operation", Map.of("bizapp", 1, "bizobj", "epbs_model", "opdescription", "mine"));
        Store.get().insert("bos_log_operation", Map.of("bizapp", 3, "bizobj", "x", "opdescription", "other"));
        Store.get().insert("epbs_log_operation_old", Map.of("bizapp", 2, "bizobj", "y", "opdescription", "old"));
        Store.get().insert("epbs_log_operation_old", Map.of("bizapp", 3, "bizobj", "z", "opdescription", "old other"));
        String list = run("enter bos_list billFormId=bos_log_operation appId=epbs");
        assertTrue(list.contains("1 rows") && list.contains("opdescription=mine"), list);
        String history = run("item toolbarap history_operation_log");
        assertTrue(history.contains("opened list bos_list as NewTabPage") && history.contains("1 rows") && history.contains("bizobj=y"), history);
        // A second press reuses the open page rather than opening another.
        assertEquals("[epbs_log_operation_old] activate", run("item toolbarap history_operation_log"));
    }
}
