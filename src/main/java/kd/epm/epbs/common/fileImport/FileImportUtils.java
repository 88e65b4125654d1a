package kd.epm.epbs.common.fileImport;

import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

/**
 * Writes sheets in the layout of an ImportEntity: a header row of the column captions, then rows.
 */
public class FileImportUtils {
    private final ImportEntity entity;

    private FileImportUtils(ImportEntity entity) {
        this.entity = entity;
    }

    public static FileImportUtils getInstance(ImportEntity entity) {
        return new FileImportUtils(entity);
    }

    /** A workbook with the sheet and its header row. */
    public SXSSFWorkbook createImportTemplate() {
        SXSSFWorkbook book = new SXSSFWorkbook();
        Sheet sheet = book.createSheet(entity.getTemplateName());
        Row head = sheet.createRow(0);
        for (Map.Entry<String, Header> e : entity.getSheetHeaderMap().entrySet()) {
            head.createCell(Integer.parseInt(e.getKey())).setCellValue(e.getValue().getName());
        }
        return book;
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
