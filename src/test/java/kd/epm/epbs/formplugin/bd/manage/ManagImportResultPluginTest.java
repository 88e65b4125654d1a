/*
 * Opens the import-result form with a task result passed as a JSON custom parameter and checks
 * which panel it hides and which counts it labels. With failures it hides the success panel and
 * labels both counts, and btndetails writes the failed rows to a workbook whose header row is
 * taken from the keys of the failed rows. Without failures it hides the fail panel and shows only
 * the success count.
 */
package kd.epm.epbs.formplugin.bd.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.epm.epbs.HostTry;

class ManagImportResultPluginTest extends HostTry {
    @Test
    void failedRowsAreCountedAndExportedToAWorkbook() throws Exception {
        // One of four rows failed, so the failRows list holds one map from column title to value.
        String opened = run("enter epbs_basedataimportresult divisionBaseDataTaskResult={\"result\":{\"successCount\":3,\"failCount\":1,"
                + "\"failRows\":[{\"编码\":\"X1\",\"错误\":\"编码重复\"}]}}");
        assertTrue(opened.contains("hide [successpanel]\n[epbs_basedataimportresult] label success: 3\n[epbs_basedataimportresult] label failed: 1"));
        String download = run("click btndetails");
        // The download output ends with a file URI, which is turned into a local path.
        Path file = Path.of(URI.create(download.substring(download.indexOf("file:"))));
        try (InputStream in = Files.newInputStream(file); XSSFWorkbook book = new XSSFWorkbook(in)) {
            // The header row holds the keys in their JSON order, so the error column is second.
            assertEquals("错误", book.getSheetAt(0).getRow(0).getCell(1).getStringCellValue());
            // Row 1 is the one failed row, with its code X1 in the first column.
            assertEquals("X1", book.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
        }
    }

    @Test
    void importWithoutFailuresShowsOnlyTheSuccessCount() {
        assertTrue(run("enter epbs_basedataimportresult divisionBaseDataTaskResult={\"result\":{\"successCount\":3,\"failCount\":0}}")
                .contains("hide [failpanel]\n[epbs_basedataimportresult] label successall: 3"));
    }
}
