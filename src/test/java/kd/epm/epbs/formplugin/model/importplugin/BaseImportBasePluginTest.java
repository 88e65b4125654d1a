/*
 * Runs the base import plug-in directly on a test page, with no background job, saving members of
 * view 202 of dimension 101. InlineImport supplies the one hook: a member import handler built
 * from the page's model cache and its dimensionId and viewId parameters. file fills the page's own
 * template with rows, and the tests cover a mixed good and bad file and a removed upload.
 */
package kd.epm.epbs.formplugin.model.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.context.SaveMemberContext;
import kd.epm.epbs.business.model.view.handler.MemberExcelImportHandler;
import kd.epm.epbs.common.util.IDUtils;

/** Members read from a file into view 202 of dimension 101 on the page itself, with no background job (dimensions.json). */
class BaseImportBasePluginTest extends HostTry {
    /** The smallest import on the page: members of the view the page is given. */
    public static class InlineImport extends BaseImportBasePlugin {
        @Override
        protected ExcelImportHandler getExcelImportHandler() {
            // Both ids come from custom parameters of the show parameter, so the page must be
            // opened with dimensionId and viewId, as OPEN does.
            return new MemberExcelImportHandler(new SaveMemberContext(getModelCache(),
                    IDUtils.toLong(getView().getFormShowParameter().getCustomParam("dimensionId")),
                    IDUtils.toLong(getView().getFormShowParameter().getCustomParam("viewId"))));
        }
    }

    /**
     * parentPageId points at the epbs_import page entered in setup as "opener", which is where the
     * success message later shows.
     */
    private static final String OPEN = "enter test_excel_import appId=epbs parentPageId=opener modelId=10L dimensionId=101L viewId=202L";

    @BeforeEach
    void openImport() {
        run("data dimensions.json", "enter epbs_import pageId=opener", OPEN);
    }

    /** The page's template with these rows (number, name, parent number) from its first data row. */
    private String file(String[]... rows) throws Exception {
        String out = run("click btndownload");
        Path file = Files.createTempFile("members", ".xlsx");
        try (InputStream in = URI.create(out.substring(out.indexOf("download: ") + 10)).toURL().openStream();
             XSSFWorkbook book = new XSSFWorkbook(in); OutputStream os = Files.newOutputStream(file)) {
            Sheet sheet = book.getSheetAt(0);
            // Row 2 holds the field keys; each row array is written under the column whose key
            // matches, and other columns stay empty.
            Row keys = sheet.getRow(2);
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(4 + i);
                for (int c = 0; c < keys.getLastCellNum(); c++) {
                    // A key maps to its index in the row array, so "parent.number" gives 2; -1
                    // means the column gets no value.
                    int at = java.util.List.of("number", "name", "parent.number").indexOf(keys.getCell(c).getStringCellValue());
                    if (at >= 0) {
                        row.createCell(c).setCellValue(rows[i][at]);
                    }
                }
            }
            book.write(os);
        }
        return file.toUri().toString();
    }

    @Test
    void goodRowsAreSavedAndBadRowsComeBackInAnErrorWorkbook() throws Exception {
        // E03 hangs under All and imports, while E04 names E09, which does not exist.
        run("upload attachmentpanelap " + file(new String[]{"E03", "华北", "All"}, new String[]{"E04", "西北", "E09"}));
        String refused = run("click btnok");
        assertTrue(refused.contains("[test_excel_import] tip: 导入数据存在错误，请查看详情。"), refused);
        try (InputStream in = URI.create(refused.substring(refused.indexOf("download: ") + 10)).toURL().openStream();
             XSSFWorkbook errors = new XSSFWorkbook(in)) {
            // Row 5 is the second data row, E04's, and its first cell holds the error.
            assertEquals("上级成员“E09”不存在。", errors.getSheetAt(0).getRow(5).getCell(0).getStringCellValue());
        }
        // The good row is saved even though the file as a whole was refused.
        assertTrue(QueryServiceHelper.exists("epbs_entitymembertree", new QFilter("number", "=", "E03").toArray()));

        // A fresh page imports E04 under the E03 saved above.
        run(OPEN, "upload attachmentpanelap " + file(new String[]{"E04", "西北", "E03"}));
        assertEquals("[epbs_import] success: 导入成功。\n[test_excel_import] closed", run("click btnok"));
        assertEquals("All!E03!E04", QueryServiceHelper.queryOne("epbs_entitymembertree", "longnumber",
                new QFilter("number", "=", "E04").toArray()).getString("longnumber"));
    }

    @Test
    void aRemovedFileIsNotImported() throws Exception {
        // Removing every attachment leaves nothing to import, so OK only shows a tip.
        run("upload attachmentpanelap " + file(new String[]{"E14", "东北", "All"}), "remove attachmentpanelap all");
        assertEquals("[test_excel_import] tip: 请上传要导入的数据文件。", run("click btnok"));
    }
}
