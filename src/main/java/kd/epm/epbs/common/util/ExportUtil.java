package kd.epm.epbs.common.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Writes records of an entity to an Excel file, one column per field (headed by its display name), and
 * returns the file's address.
 */
public class ExportUtil {
    public static String export(DynamicObject[] rows, String appId, String entityName, String fileName) throws IOException {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityName);
        List<FieldProp> fields = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp && !"id".equals(p.getName())) {
                fields.add((FieldProp) p);
            }
        }
        Path file = Files.createTempFile(fileName + "_", ".xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = book.createSheet(type.getDisplayName().getLocaleValue());
            Row head = sheet.createRow(0);
            for (int c = 0; c < fields.size(); c++) {
                head.createCell(c).setCellValue(fields.get(c).getDisplayName().getLocaleValue());
            }
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < fields.size(); c++) {
                    row.createCell(c).setCellValue(text(rows[r].get(fields.get(c).getName())));
                }
            }
            book.write(out);
        }
        return file.toUri().toString();
    }

    private static String text(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            return d.containsProperty("name") ? text(d.get("name")) : String.valueOf(d.getPkValue());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v == null ? "" : v.toString();
    }
}
