/*
 * Tests the function-permission log list over stored data sources and logs, with the model given
 * as KEY_MODEL_ID. Model 12 shows an extra union column and the old-log button, while model 10
 * hides both. A second search replaces the first, and export writes the selected rows to a
 * workbook fetched from the printed link and records an operation log. Export is refused without a
 * model, without rows or without permission, and then leaves no operation log.
 */
package kd.epm.epbs.formplugin.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

class FunctionPermLogListPluginTest extends HostTry {
    private static final String ENTER = "enter bos_list billFormId=epbs_functionpermlog appId=epbs";

    @BeforeEach
    void data() {
        run("data datasources-and-logs.json");
    }

    @Test
    void listShowsTheModelsAndRoleLogsOfTheAppWithTheUnionColumnForConsolidation() {
        String list = run(ENTER + " KEY_MODEL_ID=12");
        assertTrue(list.contains("[user, role, permitem, operation, isunionperm]: 2 rows") && list.contains("role=r1") && list.contains("role=r2"), list);
        assertTrue(list.contains("show [btn_queryold]"));
        String other = run("set model 10");
        // Model 10 drops the union column, so only four columns show.
        assertTrue(other.contains("[user, role, permitem, operation]: 1 rows") && other.contains("hide [btn_queryold]"), other);
        assertTrue(run("item toolbarap btn_queryold").contains("opened bcm_functionperm_log"));
    }

    @Test
    void aSecondSearchIsNotNarrowedByTheFirst() {
        run(ENTER + " KEY_MODEL_ID=12", "search filtercontainerap role=r1");
        assertTrue(run("search filtercontainerap role=r2").contains("role=r2"));
    }

    @Test
    void exportWritesTheSelectedLogsToExcel() throws Exception {
        run(ENTER + " KEY_MODEL_ID=12", "select billlistap 1");
        String out = run("item toolbarap btn_export");
        // The link runs from just after the 10-character marker "download: " to the end of the
        // transcript.
        String url = out.substring(out.indexOf("download: ") + 10);
        try (InputStream in = URI.create(url).toURL().openStream(); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // Last row index 1 means a header row plus the one selected log.
            assertEquals(1, sheet.getLastRowNum());
            // Column index 3 of the data row holds the role.
            assertEquals("r1", sheet.getRow(1).getCell(3).getStringCellValue());
        }
        assertEquals("体系功能权限日志导出成功。", QueryServiceHelper.queryOne("bos_log_operation", "opdescription", null).getString("opdescription"));
    }

    @Test
    void exportNeedsAModelRowsAndThePermission() {
        run(ENTER);
        assertEquals("[epbs_functionpermlog] error: 未选择体系或体系已被删除，请选择体系。", run("item toolbarap btn_export"));
        // Model 11 under app eb has no log rows to export.
        run("enter bos_list billFormId=epbs_functionpermlog appId=eb KEY_MODEL_ID=11");
        assertEquals("[epbs_functionpermlog] tip: 无可用数据导出。", run("item toolbarap btn_export"));
        run("user 2", ENTER + " KEY_MODEL_ID=12");
        assertEquals("[epbs_functionpermlog] error: 无“功能权限日志”的“引出”权限，请联系管理员。", run("item toolbarap btn_export"));
        assertFalse(QueryServiceHelper.exists("bos_log_operation", null));
    }
}
