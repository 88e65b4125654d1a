/*
 * Tests exporting through a minimal plugin subclass, where a click on btn_export exports
 * data-source rows of type MDD to an Excel workbook that the test fetches from the download URL in
 * the output. The test checks the header cell, the row count and one data cell. It then checks
 * that the URL carries the expected percent-encoded text and that the common cache holds an entry
 * keyed by that URL which records the current model.
 */
package kd.epm.epbs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.util.EventObject;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;

class EpbsBaseFunctionTest extends HostTry {
    /** The smallest subclass that exports: the multidimensional data sources. */
    public static class ExportPlugin extends AbstractBaseFormPlugin {
        @Override
        public void registerListener(EventObject e) {
            addClickListeners("btn_export");
        }

        @Override
        public void click(EventObject evt) {
            exportData("epbs_datasource", new QFilter("type", "=", "MDD").toArray(), null, null, "epbs_datasource", "perm_export");
        }
    }

    @Test
    void exportWritesTheRowsToExcelAndAuthorizesItsDownload() throws Exception {
        // Model 10 is set on the form before the export, so the cached download entry can be
        // checked for it.
        run("data datasources-and-logs.json", "open test_exportform appId=epbs parentFormId=epbs_apphome", "set model 10");
        String out = run("click btn_export");
        // 17 is the length of "action download: ", so url is everything after that marker.
        String url = out.substring(out.indexOf("action download: ") + 17);
        try (InputStream in = URI.create(url).toURL().openStream(); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("编码", sheet.getRow(0).getCell(0).getStringCellValue());
            // getLastRowNum is zero-based, so 3 means one header row plus three data rows.
            assertEquals(3, sheet.getLastRowNum());
            assertEquals("多维库一", sheet.getRow(1).getCell(1).getStringCellValue());
        }
        assertTrue(url.contains("%E5%AF%BC%E5%87%BA%E6%95%B0%E6%8D%AE"), url);
        // The cache key is the prefix joined to the full URL, and the value stored under it must
        // mention model 10.
        assertTrue(GlobalCacheServiceHelper.getCommonCache().getIfPresent("epbs_download_" + url).contains("\"model\":10"));
    }
}
