package kd.epm.epbs.common.fileImport;

import java.io.IOException;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

/**
 * Writes sheets in the layout of an ImportEntity, the layout import templates, exports and error
 * reports share: row 0 the template's name, row 1 a hint, row 2 (the header row) the field key of each
 * column, row 3 the column captions, and the data from row 4 on.
 */
public class FileImportUtils {
    /** The row of the field keys, which an import checks against the template. */
    public static final int HEADER_ROW_INDEX = 2;

    private static final int CAPTION_ROW_INDEX = HEADER_ROW_INDEX + 1;

    private final ImportEntity entity;

    private FileImportUtils(ImportEntity entity) {
        this.entity = entity;
    }

    public static FileImportUtils getInstance(ImportEntity entity) {
        return new FileImportUtils(entity);
    }

    /** A workbook with the template's sheet and its header rows. */
    public SXSSFWorkbook createImportTemplate() {
        SXSSFWorkbook book = new SXSSFWorkbook();
        createImportSheetIndex(book, 0);
        return book;
    }

    /**
     * Adds the template's sheet with its header rows to the workbook, the columns beginning at the
     * given column (an error report leaves column 0 to its messages).
     */
    public SXSSFSheet createImportSheetIndex(SXSSFWorkbook book, int colBeginIndex) {
        String name = entity.getTemplateName() == null ? "Sheet1" : entity.getTemplateName();
        SXSSFSheet sheet = book.createSheet(WorkbookUtil.createSafeSheetName(name));
        Font bold = book.createFont();
        bold.setBold(true);
        CellStyle captionStyle = book.createCellStyle();
        captionStyle.setFont(bold);

        getCell(getRow(sheet, 0), colBeginIndex).setCellValue(name);
        getCell(getRow(sheet, 1), colBeginIndex).setCellValue(ResManager.loadKDString(
                "第3行为字段标识，请勿修改；带*的列必填；从第5行起填写数据。", "FileImportUtils_0", "epm-epbs-common"));
        Row keyRow = getRow(sheet, HEADER_ROW_INDEX);
        Row captionRow = getRow(sheet, CAPTION_ROW_INDEX);
        for (Map.Entry<String, Header> e : entity.getSheetHeaderMap().entrySet()) {
            int col = Integer.parseInt(e.getKey()) + colBeginIndex;
            getCell(keyRow, col).setCellValue(e.getValue().getColumnNum());
            Cell caption = getCell(captionRow, col);
            caption.setCellValue(e.getValue().getName());
            caption.setCellStyle(captionStyle);
            sheet.setColumnWidth(col, 20 * 256);
        }
        return sheet;
    }

    /** Writes the workbook to a file named after the name; gives the file's address. */
    public String saveFileAsUrl(SXSSFWorkbook book, String name) {
        try {
            return POIUtils.writeFile(book, name);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public Row getRow(Sheet sheet, int rowIndex) {
        Row row = sheet.getRow(rowIndex);
        return row == null ? sheet.createRow(rowIndex) : row;
    }

    public Cell getCell(Row row, int col) {
        Cell cell = row.getCell(col);
        return cell == null ? row.createCell(col) : cell;
    }

    public void setCellStringValue(Cell cell, String value) {
        cell.setCellValue(value == null ? "" : value);
    }
}
