/*
 * Builds member workbooks from view 161's own import template, fills in the data rows and feeds
 * them either straight to MemberExcelImportHandler or through MemberExcelImportTask. The handler
 * checks every row, keeps messages for refused rows keyed by their row number, and saves the
 * accepted rows. Those rows are read back as tree rows, base members and property values. The data
 * is member-import.json on top of base.json.
 */
package kd.epm.epbs.business.model.view.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.context.SaveMemberContext;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/** Member sheets imported into view 161 of the product dimension 150 (member-import.json). */
class MemberExcelImportHandlerTest extends HostTry {
    @BeforeEach
    void data() {
        run("data member-import.json");
    }

    /**
     * The operation type decides whether rows add new members or update existing ones.
     */
    private static SaveMemberContext context(MemberOperEnum op) {
        SaveMemberContext context = new SaveMemberContext(EpbsModelCacheHelper.get(10L), 150L, 161L);
        context.setOperationType(op);
        return context;
    }

    /** A member sheet of the view with these rows (field key to text), as a file address. */
    private static String workbook(List<Map<String, String>> rows) throws Exception {
        // The template comes from an ADD context. Its header map is keyed by column index as text,
        // and getColumnNum of each header is the field key looked up in the row maps.
        ImportEntity template = context(MemberOperEnum.ADD).getTemplateData(true);
        FileImportUtils utils = FileImportUtils.getInstance(template);
        SXSSFWorkbook book = utils.createImportTemplate();
        SXSSFSheet sheet = book.getSheetAt(0);
        for (int i = 0; i < rows.size(); i++) {
            // Data rows start at row index 4, so the n-th row in the list is reported as row 4 +
            // n. For example, the third row, with no number, is reported as "6".
            Row row = utils.getRow(sheet, 4 + i);
            for (Map.Entry<String, Header> h : template.getSheetHeaderMap().entrySet()) {
                // Each header writes one cell. A field missing from the row map is looked up as
                // null.
                utils.setCellStringValue(utils.getCell(row, Integer.parseInt(h.getKey())), rows.get(i).get(h.getValue().getColumnNum()));
            }
        }
        // The returned file address is what readExcelData and the task's "excelUrlList" take.
        return POIUtils.writeFile(book, template.getTemplateName());
    }

    private static Map<String, String> row(String number, String name, String parent) {
        Map<String, String> row = new HashMap<>();
        row.put("number", number);
        row.put("name", name);
        row.put("parent.number", parent);
        return row;
    }

    /**
     * Uses queryOne, so it expects a single member with that number in view 161.
     */
    private static DynamicObject member(String number) {
        return QueryServiceHelper.queryOne("epbs_custommembertree", "id,name,parent,longnumber,level,isleaf,dseq,member,viewgp,aggoprt",
                new QFilter("number", "=", number).and("view", "=", 161L).toArray());
    }

    @Test
    void goodRowsAreSavedAndBadRowsReported() throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        Map<String, String> n1 = row("N1", "新成员1", "All");
        n1.put("property.color", "红");
        rows.add(n1);                                  // row 4
        rows.add(row("N2", "新成员2", "N1"));            // row 5: under a member of the file
        rows.add(row("", "无编码", "All"));              // row 6
        rows.add(row("N3", "孤儿", "NOPE"));             // row 7
        rows.add(row("X1", "他处", "All"));              // row 8: a member of another view of the group
        rows.add(row("P1", "硬件", "All"));              // row 9: exists, adding only
        rows.add(row("N4", "坏下级", "N3"));             // row 10: under a refused row

        SaveMemberContext context = context(MemberOperEnum.ADD);
        List<WorkBookData> books = context.readExcelData(List.of(workbook(rows)));
        MemberExcelImportHandler handler = new MemberExcelImportHandler(context);
        // execute both validates and saves; the results are read from the workbook data and from
        // the handler afterwards.
        handler.execute(books);

        ValidResult<String> valid = books.get(0).getValidResult();
        assertFalse(valid.isOk());
        // Rows 4 and 5 pass, and all five others are refused, with keys in row order.
        assertEquals(List.of("6", "7", "8", "9", "10"), new ArrayList<>(valid.getValidResultMap().keySet()));
        assertEquals("编码不能为空。", valid.getValidResultMap().get("6"));
        assertEquals("上级成员“NOPE”不存在。", valid.getValidResultMap().get("7"));
        assertTrue(valid.getValidResultMap().get("8").contains("视图组"));
        assertEquals("编码“P1”已存在。", valid.getValidResultMap().get("9"));
        // N4 fails because its parent N3 was refused in the same file, not because N3 is unknown.
        assertEquals("上级成员“N3”导入失败。", valid.getValidResultMap().get("10"));
        // Only the accepted rows are saved, in file order.
        assertEquals(List.of("N1", "N2"), new ArrayList<>(handler.getSaveMemberNumbers()));

        DynamicObject saved1 = member("N1");
        assertEquals("All!N1", saved1.getString("longnumber"));
        assertEquals(2, saved1.getInt("level"));
        // All is member 170. A dseq of 2 means that one sibling under All sorts before N1.
        assertEquals(170L, saved1.getLong("parent"));
        assertEquals(2, saved1.getInt("dseq"));
        // viewgp holds the group of view 161.
        assertEquals(160L, saved1.getLong("viewgp"));
        // N1 turns non-leaf because N2 from the same file is saved under it, and it gets "+" as
        // the aggregation operator, since its row sets none.
        assertFalse(saved1.getBoolean("isleaf"));
        assertEquals("+", saved1.getString("aggoprt"));
        DynamicObject saved2 = member("N2");
        assertEquals("All!N1!N2", saved2.getString("longnumber"));
        assertEquals(saved1.getLong("id"), saved2.getLong("parent"));
        assertTrue(saved2.getBoolean("isleaf"));
        // A base member is created for each new tree member and takes its name from the row.
        assertEquals("新成员2", QueryServiceHelper.queryOne("epbs_basemember", "name",
                new QFilter("id", "=", saved2.getLong("member")).toArray()).getString("name"));
        // The "property.color" column becomes the value of property 190 on N1's base member.
        assertEquals("红", QueryServiceHelper.queryOne("epbs_membpropval", "propval",
                new QFilter("memberid", "=", saved1.getLong("member")).and("propertydefined", "=", 190L).toArray()).getString("propval"));
    }

    @Test
    void theJobUpdatesExistingMembers() throws Exception {
        Map<String, String> p1 = row("P1", "硬件设备", "All");
        p1.put("aggoprt", "忽略(~)");
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", 10L);
        params.put("dimensionId", 150L);
        params.put("viewId", 161L);
        // With isAddNew false, the job updates existing members instead of adding them.
        params.put("isAddNew", false);
        params.put("excelUrlList", List.of(workbook(List.of(p1))));
        MemberExcelImportTask task = new MemberExcelImportTask();
        task.execute(null, params);

        // The job reports through a map. "error" is absent on success, and "validResultMap" is the
        // serialized row messages.
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) task.getCustomData().get("result");
        assertEquals(null, result.get("error"));
        Map<Integer, ValidResult<String>> validResultMap = ObjectSerialUtil.deSerializedBytes((String) result.get("validResultMap"));
        assertTrue(validResultMap.isEmpty());
        assertEquals("硬件设备", member("P1").getString("name"));
        // The text "忽略(~)" chosen in the sheet is stored as the operator "~".
        assertEquals("~", member("P1").getString("aggoprt"));
        // The update reaches P1's base member 201 as well as the tree row.
        assertEquals("硬件设备", QueryServiceHelper.queryOne("epbs_basemember", "name", new QFilter("id", "=", 201L).toArray()).getString("name"));
    }
}
