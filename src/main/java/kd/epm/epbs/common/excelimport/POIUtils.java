package kd.epm.epbs.common.excelimport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;

/**
 * Excel files for the user: a workbook written to a file and its address, the download of an address
 * or of a workbook, cells of a sheet, the style of error cells, and closing the streams of uploaded
 * files.
 */
public class POIUtils {
    /** Writes the workbook to a file named after the name; gives the file's address. */
    public static String writeFile(SXSSFWorkbook book, String name) throws IOException {
        Path file = Files.createTempFile(safeFileName(name) + "_", ".xlsx");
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

    /** Writes the workbook to a file (an error report of an import) and has the page download it. */
    public static void downloadFile(IFormView view, SXSSFWorkbook book) {
        String url;
        try {
            url = writeFile(book, ResManager.loadKDString("导入错误信息", "POIUtils_0", "epm-epbs-common"));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        downloadFile(view, url);
    }

    /**
     * The cell at a row and column of the sheet, made when it is not there yet; null when the row can
     * no longer be reached (a streamed sheet has already written it out).
     */
    public static Cell getCell(Sheet sheet, int rowIndex, int colIndex) {
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            try {
                row = sheet.createRow(rowIndex);
            } catch (IllegalArgumentException flushed) {
                return null;
            }
        }
        Cell cell = row.getCell(colIndex);
        return cell == null ? row.createCell(colIndex) : cell;
    }

    /** The style of a cell that tells an error: red text, wrapped. */
    public static CellStyle getErrorStyle(SXSSFWorkbook book) {
        Font font = book.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        CellStyle style = book.createCellStyle();
        style.setFont(font);
        style.setWrapText(true);
        return style;
    }

    /** Closes every stream of the list; a stream that fails to close is passed over. */
    public static void safeClose(List<InputStream> streams) {
        if (streams == null) {
            return;
        }
        for (InputStream in : streams) {
            if (in == null) {
                continue;
            }
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing is left to do with a stream that will not close
            }
        }
    }

    private static String safeFileName(String name) {
        String s = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
        // a temporary file's prefix needs at least three characters
        return s.length() < 3 ? s + "___".substring(s.length()) : s;
    }

    /**
     * Settings of a copy of sheets, one set per sheet index: the column where the copied columns begin
     * (an error report puts its messages in column 0 and the data from column 1 on).
     */
    public static class POIConfig {
        private final Map<Integer, SheetConfig> sheetConfigs = new HashMap<>();

        /** The settings of a sheet, made with the defaults on first use. */
        public SheetConfig getSheetConfig(int sheetIndex) {
            return sheetConfigs.computeIfAbsent(sheetIndex, k -> new SheetConfig());
        }
    }

    /** The settings of one sheet of a POIConfig. */
    public static class SheetConfig {
        /** The column the copied columns begin at. */
        public int COPY_ColBeginIndex = 0;
    }
}
