/*
 * Exports the values of enum COLOR to an Excel workbook and imports workbooks back through the
 * import form, checking the sheet rows, the error workbooks and the stored tree fields. downloaded
 * pulls a file URL from the runner's output, rows reads a sheet back as text lines, and file fills
 * the import form's own template with test rows.
 */
package kd.epm.epbs.formplugin.model.enumman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

/** Values of the enum COLOR (enums.json) exported to an Excel file and imported from one. */
class EnumExportImportTest extends HostTry {
    @BeforeEach
    void openColors() {
        run("data enums.json", "enter epbs_enum_manager appId=epbs parentFormId=epbs_apphome model=10L", "tree treeviewap click 701");
    }

    private static String downloaded(String out) {
        // Takes the text after "download: " (10 characters) up to the end of that line.
        return out.substring(out.indexOf("download: ") + 10).split("\n")[0];
    }

    /** The rows of the file's sheet from the header row on, cells joined by "|". */
    private static List<String> rows(String url) throws Exception {
        List<String> rows = new ArrayList<>();
        try (InputStream in = URI.create(url).toURL().openStream(); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // Starts at sheet row 2, the key row, so index 0 of the result is the keys, index 1
            // the titles and index 2 the first data row.
            for (int r = 2; r <= sheet.getLastRowNum(); r++) {
                List<String> cells = new ArrayList<>();
                Row row = sheet.getRow(r);
                for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                    cells.add(new DataFormatter().formatCellValue(row.getCell(c)));
                }
                // Trailing empty cells are dropped, so "RED|红||" becomes "RED|红", while empty
                // cells in the middle keep their place.
                rows.add(String.join("|", cells).replaceAll("\\|+$", ""));
            }
        }
        return rows;
    }

    /** The import form's template with these rows from its first data row. */
    private String file(String[]... rows) throws Exception {
        Path file = Files.createTempFile("enum", ".xlsx");
        // The template comes from the download button of the form that is current, so the import
        // form must already be entered.
        try (InputStream in = URI.create(downloaded(run("click btndownload"))).toURL().openStream(); XSSFWorkbook book = new XSSFWorkbook(in);
             OutputStream os = Files.newOutputStream(file)) {
            for (int i = 0; i < rows.length; i++) {
                // Data starts at sheet row 4, the first row after the key and title rows that
                // rows() reads.
                Row row = book.getSheetAt(0).createRow(4 + i);
                for (int c = 0; c < rows[i].length; c++) {
                    row.createCell(c).setCellValue(rows[i][c]);
                }
            }
            book.write(os);
        }
        return file.toUri().toString();
    }

    private static DynamicObject value(String number) {
        return QueryServiceHelper.queryOne("epbs_enum_val", "id,name,parent,longnumber,level,isleaf,enable",
                new QFilter("number", "=", number).toArray());
    }

    @Test
    void exportedValuesImportBackAddingTheMissingOneAndUpdatingTheOthersOnlyWhenAsked() throws Exception {
        String export = downloaded(run("item operationtoor enum_export"));
        // Values come in tree order, each child right after its parent, and only RED carries a
        // modifier name.
        assertEquals(List.of("number|name|parent.number|enable|enumitemid.name|modifier.name|modifytime", "编码*|枚举值*|上级编码|状态|枚举项|修改人|修改时间",
                "RED|红||启用(1)|颜色|管理员", "DARKRED|深红|RED|启用(1)|颜色", "PINK|粉红|RED|启用(1)|颜色", "BLUE|蓝||启用(1)|颜色"), rows(export));
        // With row 1 selected, only DARKRED is exported; index 2 is the first data row.
        assertEquals("DARKRED|深红|RED|启用(1)|颜色", rows(downloaded(run("select treeentryentity 1", "item operationtoor enum_export"))).get(2));

        // Deleting PINK (row 2) leaves the export file holding one number that is no longer
        // stored.
        run("select treeentryentity 2", "item operationtoor baritemdel", "confirm yes");
        assertTrue(run("item operationtoor enum_import").contains("[epbs_import] open refused"));
        run("enter", "upload attachmentpanelap " + export);
        String refused = run("click btnok");
        assertTrue(refused.contains("tip: 导入数据存在错误，请查看详情。"), refused);
        List<String> errors = rows(downloaded(refused));
        // RED already exists, so its row comes back with the error text in the first column,
        // because this import runs without the update mode.
        assertEquals("编码“RED”已存在。|RED|红||启用(1)|颜色|管理员", errors.get(2));
        // An empty error cell marks PINK as imported, and PINK is stored again under RED at level
        // 2.
        assertEquals("|PINK|粉红|RED|启用(1)|颜色", errors.get(4));
        assertEquals("RED!PINK 2", value("PINK").getString("longnumber") + " " + value("PINK").getInt("level"));

        // two files at once, adding and updating
        run("set radiogroupfield 2", "upload attachmentpanelap " + export);
        String done = run("click btnok");
        assertTrue(done.contains("[epbs_enum_manager] success: 导入成功。") && done.contains("[epbs_import] closed"), done);
    }

    @Test
    void importedRowsNeedANumberAValueOfTheirOwnAndAParentThatIsThere() throws Exception {
        run("item operationtoor enum_import", "enter");
        run("upload attachmentpanelap " + file(new String[]{"GREEN", "绿"}, new String[]{"LIGHTGREEN", "浅绿", "GREEN"},
                new String[]{"X1", "红"}, new String[]{"X2", "紫", "NOPE"}, new String[]{"X3", "橙", "X2"}, new String[]{"X 4", "灰"},
                new String[]{"X5", "黑", "", "停用"}));
        List<String> errors = rows(downloaded(run("click btnok")));
        // Index 3 is LIGHTGREEN with no error. X1 reuses RED's name, X2 names a missing parent and
        // X3 hangs under the refused X2.
        assertEquals(List.of("", "枚举值“红”已存在。", "上级编码“NOPE”不存在。", "上级“X2”未能导入。"),
                List.of(errors.get(3).split("\\|")[0], errors.get(4).split("\\|")[0], errors.get(5).split("\\|")[0], errors.get(6).split("\\|")[0]));
        // "X 4" has a space in its number, and X5 has an unknown status.
        assertTrue(errors.get(7).startsWith("编码只可包含半角数字"), errors.get(7));
        assertTrue(errors.get(8).startsWith("状态“停用”不正确"), errors.get(8));
        // LIGHTGREEN finds GREEN, imported from the same file, which gives GREEN!LIGHTGREEN at
        // level 2, and GREEN stops being a leaf.
        assertEquals("GREEN!LIGHTGREEN 2", value("LIGHTGREEN").getString("longnumber") + " " + value("LIGHTGREEN").getInt("level"));
        assertEquals(false, value("GREEN").getBoolean("isleaf"));
    }

    @Test
    void aValueOfAnotherTypeOrAFileOfAnotherLayoutIsRefused() throws Exception {
        String colors = downloaded(run("item operationtoor enum_export"));
        // Item 702 holds number values, so the text "abc" is refused on its row.
        run("tree treeviewap click 702", "item operationtoor enum_import", "enter");
        run("upload attachmentpanelap " + file(new String[]{"R17", "abc"}));
        assertEquals("“abc”不是数字。|R17|abc", rows(downloaded(run("click btnok"))).get(2));

        run("upload attachmentpanelap " + colors);
        // The COLOR export does not fit RATE's import layout, so the whole upload is refused with
        // one tip and no error workbook.
        assertEquals("[epbs_import] tip: 上传文件包含不正确的格式文件，请下载正确的格式模板。", run("click btnok"));
    }
}
