/*
 * Imports members into entity view 202 through the dimension manager, using a test manager whose
 * import class is the plain DimMemImportBasePlugin. Each test starts inside the opened import
 * form. file fills that form's template with rows, and member reads one stored member of view 202
 * by its number. The tests cover a good import with reload and logging, and add-only versus
 * add-and-update.
 */
package kd.epm.epbs.formplugin.model.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.formplugin.model.DimensionManagerListPlugin;

/** Members imported from a file into the entity view 202 of the dimension manager (dimensions.json). */
class DimMemImportBasePluginTest extends HostTry {
    /** The smallest member import: the base plug-in as it is. */
    public static class MemberImport extends DimMemImportBasePlugin {
    }

    /** The dimension manager importing through it. */
    public static class Manager extends DimensionManagerListPlugin {
        @Override
        protected String getMemberImportClazz() {
            // Member import from this manager goes through this class name, so it runs the base
            // plug-in unchanged.
            return MemberImport.class.getName();
        }
    }

    @BeforeEach
    void openImport() {
        run("data dimensions.json", "enter test_dimension_manager appId=epbs model=10", "tree dimtree click 101", "tree viewtree click 202");
        // The form opens refused at first, and enter then steps into it.
        assertTrue(run("item toolbarap member_import").contains("[epbs_import] open refused"));
        run("enter");
    }

    /** The form's own template with these rows (number, name, parent number) from its first data row. */
    private String file(String[]... rows) throws Exception {
        String out = run("click btndownload");
        String template = out.substring(out.indexOf("download: ") + 10);
        Path file = Files.createTempFile("members", ".xlsx");
        try (InputStream in = URI.create(template).toURL().openStream(); XSSFWorkbook book = new XSSFWorkbook(in);
             OutputStream os = Files.newOutputStream(file)) {
            Sheet sheet = book.getSheetAt(0);
            Row keys = sheet.getRow(2);
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(4 + i);
                for (int c = 0; c < keys.getLastCellNum(); c++) {
                    String key = keys.getCell(c).getStringCellValue();
                    // Maps a column's key to an index in the row array: number 0, name 1,
                    // parent.number 2, and anything else -1, which leaves the cell blank.
                    int at = "number".equals(key) ? 0 : "name".equals(key) ? 1 : "parent.number".equals(key) ? 2 : -1;
                    if (at >= 0) {
                        row.createCell(c).setCellValue(rows[i][at]);
                    }
                }
            }
            book.write(os);
        }
        return file.toUri().toString();
    }

    private static DynamicObject member(String number) {
        return QueryServiceHelper.queryOne("epbs_entitymembertree", "name,longnumber,level,parent",
                new QFilter("number", "=", number).and("view", "=", 202L).toArray());
    }

    @Test
    void importedMembersAreSavedUnderTheirParentsAndTheManagerReloads() throws Exception {
        run("upload attachmentpanelap " + file(new String[]{"E03", "华北", "All"}, new String[]{"E0301", "北京", "E03"}));
        String out = run("click btnok");
        // After success the import form closes and the manager reloads its grid, now 6 rows with
        // the two new members.
        assertTrue(out.contains("[test_dimension_manager] success: 导入成功。") && out.contains("[epbs_import] closed")
                && out.contains("grid treeentryentity: 6 rows"), out);
        // E0301 goes under E03 from the same file, so its longnumber runs All!E03!E0301 at level
        // 3.
        assertEquals("All!E03!E0301", member("E0301").getString("longnumber"));
        assertEquals(3, member("E0301").getInt("level"));
        // The parent number All is resolved to its id, 301.
        assertEquals(301L, member("E03").getLong("parent"));
        // The operation log records the imported numbers in file order.
        assertEquals("导入成员编码：E03,E0301。", QueryServiceHelper.queryOne("bos_log_operation", "opdescription",
                new QFilter("opname", "=", "维度成员批量导入").toArray()).getString("opdescription"));
    }

    @Test
    void addingOnlyRefusesAnExistingNumberWhereAddingAndUpdatingRenamesIt() throws Exception {
        run("click btnok");
        String file = file(new String[]{"E02", "华南区", "All"});
        // Downloading the template is not an upload, so OK with no file gives a tip.
        assertEquals("[epbs_import] tip: 请上传导入文件。", run("click btnok"));
        run("upload attachmentpanelap " + file);
        String refused = run("click btnok");
        assertTrue(refused.contains("tip: 导入数据存在错误，请查看详情。"), refused);
        try (InputStream in = URI.create(refused.substring(refused.indexOf("download: ") + 10)).toURL().openStream();
             XSSFWorkbook errors = new XSSFWorkbook(in)) {
            // In add-only mode the existing E02 is refused, with the error in cell 0 and the
            // number in cell 1 of the first data row.
            assertEquals("编码“E02”已存在。", errors.getSheetAt(0).getRow(4).getCell(0).getStringCellValue());
            assertEquals("E02", errors.getSheetAt(0).getRow(4).getCell(1).getStringCellValue());
        }
        assertEquals("华南", member("E02").getString("name"));

        // Mode 2 adds and updates. The uploaded file is still attached, so OK alone runs it again
        // and E02 is renamed.
        run("set radiogroupfield 2");
        assertTrue(run("click btnok").contains("success: 导入成功。"));
        assertEquals("华南区", member("E02").getString("name"));
        assertNull(member("E04"));
    }
}
