/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads the first sheet of an .xlsx workbook row by row and hands each row to a SheetHandler. The
 * stream is left open. A stream that is not an .xlsx file fails with the reading library's error; an
 * error the handler throws ends the reading and comes out as it is.
 */
public class ExcelReader {
    public void read(InputStream in, SheetHandler handler) throws IOException {
        OPCPackage pkg;
        try {
            pkg = OPCPackage.open(in);
        } catch (OpenXML4JException e) {
            throw new IOException(e.getMessage(), e);
        }
        try {
            XSSFReader reader = new XSSFReader(pkg);
            Iterator<InputStream> sheets = reader.getSheetsData();
            if (!sheets.hasNext()) {
                return;
            }
            try (InputStream sheet = sheets.next()) {
                XMLReader parser = XMLHelper.newXMLReader();
                parser.setContentHandler(new XSSFSheetXMLHandler(reader.getStylesTable(), new ReadOnlySharedStringsTable(pkg),
                        new Rows(handler), new Formatter(handler.isReadOriginalNum()), false));
                parser.parse(new InputSource(sheet));
            }
        } catch (SAXException e) {
            if (e.getException() instanceof RuntimeException) {
                throw (RuntimeException) e.getException();
            }
            throw new IOException(e.getMessage(), e);
        } catch (OpenXML4JException | javax.xml.parsers.ParserConfigurationException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            pkg.revert();
        }
    }

    /** Collects the cells of each row and hands the row on at its end. */
    private static final class Rows implements XSSFSheetXMLHandler.SheetContentsHandler {
        private final SheetHandler handler;
        private Map<Integer, String> current;
        private int currentCol;

        Rows(SheetHandler handler) {
            this.handler = handler;
        }

        @Override
        public void startRow(int rowNum) {
            current = new TreeMap<>();
            currentCol = -1;
        }

        @Override
        public void endRow(int rowNum) {
            handler.handleRow(new SheetHandler.ParsedRow(rowNum, current));
        }

        @Override
        public void cell(String cellReference, String formattedValue, XSSFComment comment) {
            currentCol = cellReference == null ? currentCol + 1 : new CellReference(cellReference).getCol();
            if (formattedValue != null && !formattedValue.isEmpty()) {
                current.put(currentCol, formattedValue);
            }
        }
    }

    /** The text of a number cell: as stored (not a date) when original numbers are asked for, else as its format shows it. */
    private static final class Formatter extends DataFormatter {
        private final boolean original;

        Formatter(boolean original) {
            this.original = original;
        }

        @Override
        public String formatRawCellContents(double value, int formatIndex, String formatString) {
            if (original && !DateUtil.isADateFormat(formatIndex, formatString)) {
                return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
            }
            return super.formatRawCellContents(value, formatIndex, formatString);
        }
    }
}
