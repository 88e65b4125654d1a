/*
 * Exports members of entity dimension 101 from the dimension manager and reads the downloaded
 * workbook back as lines. exported also checks that the download's cache entry carries a
 * permission item. The tests cover a whole view, a selection, an empty view and a member saved
 * through the member form.
 */
package kd.epm.epbs.formplugin.model.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;

/** Member export from the dimension manager, on the entity dimension 101 of model 10 (dimensions.json, entity-members.json). */
class MemberExportTaskTest extends HostTry {
    @BeforeEach
    void openEntityView() {
        run("data dimensions.json", "data entity-members.json", "enter epbs_dimension_manager appId=epbs model=10", "tree dimtree click 101");
    }

    /** The rows of the exported sheet from its first data row, the cells of each joined by "|". */
    private static List<String> exported(String out) throws Exception {
        // The URL runs to the end of the output, so the download line must be the last one.
        String url = out.substring(out.indexOf("download: ") + 10);
        // The cache entry stored under "epbs_download_" plus the URL must hold this exact permItem
        // value.
        assertTrue(GlobalCacheServiceHelper.getCommonCache().getIfPresent("epbs_download_" + url).contains("\"permItem\":\"47150e89000000ac\""));
        List<String> rows = new ArrayList<>();
        try (InputStream in = URI.create(url).toURL().openStream(); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // Row 2 holds the field keys, starting with number, and data begins at row 4.
            assertEquals("number", sheet.getRow(2).getCell(0).getStringCellValue());
            for (int r = 4; r <= sheet.getLastRowNum(); r++) {
                List<String> cells = new ArrayList<>();
                // Each cell is read as a string, so the export must write every cell as text or
                // the read throws.
                for (Cell c : sheet.getRow(r)) {
                    cells.add(c.getStringCellValue());
                }
                rows.add(String.join("|", cells));
            }
        }
        return rows;
    }

    @Test
    void memberExportWritesTheViewInTreeOrderAndDownloadsIt() throws Exception {
        run("tree viewtree click 202");
        List<String> rows = exported(run("item toolbarap member_export"));
        // Members come in tree order. Each number is indented by two spaces per level below All,
        // and the parent number is in the third column.
        assertEquals(List.of(
                "All|全部组织||||加|存储(1)|启用|否(0)||新增(0)|默认视图|管理员|2026-03-01 10:00:00",
                "  E01|华东|All|||加|存储(1)|启用|否(0)|CNY|新增(0)|默认视图|管理员|2026-03-01 10:00:00",
                "    E0101|上海|E01|||加|存储(1)|启用|否(0)||新增(0)|默认视图|管理员|2026-03-01 10:00:00",
                "  E02|华南|All|||加|存储(1)|禁用|否(0)||新增(0)|默认视图|管理员|2026-03-01 10:00:00"), rows);
    }

    @Test
    void selectedMembersAloneAreExportedAndAnEmptyViewGivesATip() throws Exception {
        run("tree viewtree click 202", "select treeentryentity 1,2");
        List<String> rows = exported(run("item toolbarap member_export"));
        // Rows 1 and 2, E01 and E0101, are exported alone; E01 now starts unindented and E0101
        // starts with two spaces.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("E01|华东|All") && rows.get(1).startsWith("  E0101|上海|E01"), rows.toString());

        run("tree viewtree click 204");
        // View 204 yields nothing to export, so only a tip comes back and no file.
        assertEquals("[epbs_dimension_manager] tip: 没有符合条件的数据导出。", run("item toolbarap member_export"));
    }

    @Test
    void memberSavedThroughTheMemberFormIsExportedWithItsCreatorAndTimes() throws Exception {
        // Saving E0201 under parent 303 through the member form must fill the creator, the
        // modifier and both times.
        run("open test_entitymemberform parentFormId=epbs_dimension_manager status=ADDNEW modelId=10L viewId=202L parent=303L",
                "set number E0201", "set name 广州", "item toolbarap bar_save");
        DynamicObject saved = QueryServiceHelper.queryOne("epbs_entitymembertree", "creator,createtime,modifier,modifytime",
                new QFilter("number", "=", "E0201").toArray());
        assertTrue(saved.getLong("creator") == 1L && saved.getLong("modifier") == 1L && saved.getDate("createtime") != null
                && saved.getDate("modifytime") != null, saved.toString());
        List<String> rows = exported(run("enter epbs_dimension_manager appId=epbs model=10", "tree dimtree click 101", "tree viewtree click 202",
                "item toolbarap member_export"));
        // Row 4 is E0201, after All, E01, E0101 and E02; the check stops before the times, which
        // are set when the test saves.
        assertTrue(rows.get(4).startsWith("    E0201|广州|E02|||加|存储(1)|启用|否(0)|CNY|新增(0)|默认视图|管理员|"), rows.toString());
    }
}
