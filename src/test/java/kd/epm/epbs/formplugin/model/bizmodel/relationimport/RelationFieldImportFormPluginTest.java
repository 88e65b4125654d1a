/*
 * Tests reading a data model's fields from Excel. The Caller test page opens the import dialog
 * with the model id, the editor's existing fields as a map, and the multi-cube flag. Before each
 * test the data is loaded, the caller page is opened, its import button is clicked, and "enter"
 * moves into the dialog. file downloads the dialog's template, writes rows into it and returns a
 * file URI for upload. Rejected rows come back as a downloadable workbook with one message per row
 * in column 0; an accepted file closes the dialog with one map per row.
 */
package kd.epm.epbs.formplugin.model.bizmodel.relationimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.epm.epbs.HostTry;

/**
 * Fields of a data model of model 10 read from Excel, the dialog opened as the data-model editor opens it with
 * its fields ENT (enabled dimension field) and AMT (dimensions.json, business-models.json, relation-fields.json: dimension FRM
 * of the From type, enum GRADE).
 */
class RelationFieldImportFormPluginTest extends HostTry {
    /** Opens the dialog as the editor does, with the fields of its "fields" (JSON text: number to isenable, type, datatype, ismetric) as a map. */
    public static class Caller extends AbstractFormPlugin {
        @Override
        public void registerListener(EventObject e) {
            addClickListeners("btn_import");
        }

        @Override
        public void click(EventObject evt) {
            // The dialog is modal, and its "field_add" callback hands the read fields back to this
            // caller.
            FormShowParameter p = new FormShowParameter();
            p.setFormId("epbs_re_field_import");
            p.getOpenStyle().setShowType(ShowType.Modal);
            p.setCustomParam("modelId", getView().getFormShowParameter().getCustomParam("modelId"));
            // The caller's "fields" text is parsed so the dialog gets a map from field number to
            // its settings, used to compare new numbers with the editor's fields.
            p.setCustomParam("fieldMap", JSON.parseObject((String) getView().getFormShowParameter().getCustomParam("fields")));
            p.setCustomParam("isUseMultiCube", getView().getFormShowParameter().getCustomParam("isUseMultiCube"));
            p.setCloseCallBack(new CloseCallBack(this, "field_add"));
            getView().showForm(p);
        }
    }

    @BeforeEach
    void data() {
        run("data dimensions.json", "data business-models.json", "data relation-fields.json", "open test_relationfieldcaller appId=epbs parentFormId=epbs_apphome "
                + "modelId=10L isUseMultiCube=false fields={\"ENT\":{\"isenable\":true,\"type\":\"1\",\"datatype\":\"1\",\"ismetric\":\"false\"},"
                + "\"AMT\":{\"isenable\":false,\"type\":\"0\",\"datatype\":\"2\",\"ismetric\":\"false\"}}", "click btn_import", "enter");
    }

    /** The dialog's template with these rows ("key=value;..." by the template's field keys) from its first data row. */
    private String file(String... rows) throws Exception {
        // The command output carries the template's URL after "download: ".
        String out = run("click btndownload");
        Path file = Files.createTempFile("fields", ".xlsx");
        // "download: " is ten characters long, so adding 10 to its index gives the start of the
        // URL.
        try (InputStream in = URI.create(out.substring(out.indexOf("download: ") + 10)).toURL().openStream();
             XSSFWorkbook book = new XSSFWorkbook(in); OutputStream os = Files.newOutputStream(file)) {
            Sheet sheet = book.getSheetAt(0);
            // Row 2 holds the template's field keys, and rows are written from row 4 on. The first
            // given row lands on row 4 and the second on row 5, the same rows the error workbook
            // reports on.
            Row keys = sheet.getRow(2);
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(4 + i);
                for (String cell : rows[i].split(";")) {
                    // The limit of 2 keeps any later "=" inside the value.
                    String[] kv = cell.split("=", 2);
                    // A value goes into each column whose key matches, and a key with no matching
                    // column is dropped. getLastCellNum is one past the last cell index.
                    for (int c = 0; c < keys.getLastCellNum(); c++) {
                        if (keys.getCell(c).getStringCellValue().equals(kv[0])) {
                            row.createCell(c).setCellValue(kv[1]);
                        }
                    }
                }
            }
            // The workbook is written out before the try block closes the streams.
            book.write(os);
        }
        return file.toUri().toString();
    }

    @Test
    @SuppressWarnings("unchecked")
    void readFieldsGoBackToTheEditorAndBadRowsComeBackInAnErrorWorkbook() throws Exception {
        // Four rows, one problem each except the first. QTY is valid; "ent" differs from ENT only
        // in case; FRM, of the From type, is reported as missing; X2 lacks a name and has size -1.
        run("upload attachmentpanelap " + file("number=QTY;name=数量;type=0;datatype=2", "number=ent;name=组织;type=1;dimension.number=ENT",
                "number=SRC;name=来源;type=1;dimension.number=FRM", "number=X2;type=0;fieldsize=-1"));
        String refused = run("click btnok");
        assertTrue(refused.startsWith("[epbs_re_field_import] tip: 导入数据存在错误，请查看详情。"), refused);
        try (InputStream in = URI.create(refused.substring(refused.indexOf("download: ") + 10)).toURL().openStream();
             XSSFWorkbook errors = new XSSFWorkbook(in)) {
            Sheet sheet = errors.getSheetAt(0);
            // A row without errors leaves column 0 empty.
            assertNull(sheet.getRow(4).getCell(0));
            assertEquals("编码“ent”与已有字段“ENT”仅大小写不同。", sheet.getRow(5).getCell(0).getStringCellValue());
            assertEquals("维度“FRM”不存在。", sheet.getRow(6).getCell(0).getStringCellValue());
            // Several errors on one row are joined by "；" in a single cell.
            assertEquals("名称不能为空。；长度“-1”不是正整数。", sheet.getRow(7).getCell(0).getStringCellValue());
        }

        // Values may be given as a label with the code in brackets, such as "维度(1)" or "枚举(3)",
        // and "是" for yes.
        run("click btn_import", "enter", "upload attachmentpanelap " + file("number=ORG;name=组织;type=维度(1);dimension.number=ENT;dimview.number=ENT_M",
                "number=AMT;name=金额;type=0;datatype=2;fieldsize=18", "number=GRD;name=等级;type=0;datatype=枚举(3);enum.number=GRADE;ismustinput=是"));
        // The dialog view is kept before OK so its return data can be read after it closes.
        FormView dialog = runner.current();
        assertTrue(run("click btnok").endsWith("[epbs_re_field_import] closed"));
        List<Map<String, Object>> fields = (List<Map<String, Object>>) dialog.getReturnData();
        assertEquals(3, fields.size());
        // The row order is kept. ENT resolves to dimension 101 with view ENT_M as "203", the size
        // 18 becomes an integer, and GRADE becomes enum 701 with must-input on.
        assertEquals(101L, fields.get(0).get("dimension"));
        assertEquals("203", fields.get(0).get("dimview"));
        assertEquals(18, fields.get(1).get("fieldsize"));
        assertEquals(701L, fields.get(2).get("enum"));
        assertEquals(true, fields.get(2).get("ismustinput"));
    }
}
