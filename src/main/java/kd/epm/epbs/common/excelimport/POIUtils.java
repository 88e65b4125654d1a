package kd.epm.epbs.common.excelimport;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.form.IFormView;

/**
 * Excel files for the user: a workbook written to a file and its address, and the download of an
 * address.
 */
public class POIUtils {
    /** Writes the workbook to a file named after the name; gives the file's address. */
    public static String writeFile(SXSSFWorkbook book, String name) throws IOException {
        Path file = Files.createTempFile(name + "_", ".xlsx");
        try (OutputStream out = Files.newOutputStream(file)) {
            book.write(out);
        } finally {
            book.dispose();
        }
        return file.toUri().toString();
    }

    public static void downloadFile(IFormView view, String url) {
        view.download(url);
    }
}
