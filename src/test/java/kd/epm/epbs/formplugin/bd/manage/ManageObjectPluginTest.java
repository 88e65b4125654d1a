/*
 * Drives the base-data object edit form through whole user flows on base-data.json: choosing a
 * value source or assistant type, picking fields in the child field tree, adding conditions,
 * previewing and saving. The stored helper reads a saved object back to check its catalog, creator
 * and filter rule, and direct queries check the relation rows that map custom fields to storage
 * slots. Other tests cover the save checks in their order, number and name flags kept on one row
 * across the two field grids, deleting a custom field that holds data, the locks and reset around
 * edit and save-and-new, and copying.
 */
package kd.epm.epbs.formplugin.bd.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

class ManageObjectPluginTest extends HostTry {
    /**
     * Opens a new object in catalog 2; tests that need another state enter the form themselves.
     */
    private static final String NEW = "open epbs_basedataobject status=ADDNEW appId=epbs catalog=2";

    @BeforeEach
    void data() {
        run("data base-data.json");
    }

    /**
     * Reads one saved object by number, with only the columns that the assertions check.
     */
    private DynamicObject stored(String number) {
        return QueryServiceHelper.queryOne("epbs_basedataobject", "id,filterrule,catalog,creator", new QFilter("number", "=", number).toArray());
    }

    @Test
    void databaseObjectTakesFieldsFromItsSourcePreviewsFilteredRowsAndSaves() {
        run(NEW, "set number BD01", "set name 资料一", "set type 1");
        String offered = run("f7 valuesource");
        // The value-source F7 offers two rows and leaves out epbs_upgrade_log.
        assertTrue(offered.contains("2 rows") && !offered.contains("epbs_upgrade_log"), offered);
        // Takes row 1, closes the F7, then opens the field editor from the grid toolbar.
        run("child row billlistap 1", "close", "item advcontoolbarap edit");
        run("child tree fieldtree check number", "child tree fieldtree check name");
        String fields = run("child click btnok");
        // The first checked field becomes the number field and the second becomes the name field,
        // and both map to the chosen source's columns.
        assertTrue(fields.contains("znumber=number, zname=number, source=维度类型, sourcefield=number(number), sourcenumber=number, conversion=, isnumber=true")
                && fields.contains("sourcenumber=name, conversion=, isnumber=false, isname=true"), fields);
        run("filter filtergridap status = C");
        // The preview applies the status = C condition, so the row numbered Old is left out.
        String preview = run("click hyperlinkap");
        assertTrue(preview.contains("grid pentryentity: 2 rows\n  {id=0, seq=0, a0=Entity, a1=组织") && preview.contains("a0=Account, a1=科目")
                && !preview.contains("Old"), preview);
        assertTrue(run("set orgfield 100", "item toolbarap bar_save").contains("operation save done"));
        DynamicObject saved = stored("BD01");
        assertEquals(2L, saved.getLong("catalog"));
        assertEquals(1L, saved.getLong("creator"));
        assertTrue(saved.getString("filterrule").contains("\"fieldName\":\"status\""));
        // After the save, epbs_basedatarelation holds exactly three rows.
        assertEquals(0, QueryServiceHelper.query("epbs_basedatarelation", "id", null).size() - 3);
    }

    @Test
    void assistantDataKeepsItsGroupInTheSavedRuleButNotInTheGrid() {
        run(NEW, "set number BD05", "set name 颜色", "set type 2", "set orgfield 100", "f7 assistanttype", "child row billlistap 0");
        // Closing the assistant-type F7 points the condition grid at bos_assistantdata_detail,
        // with number and name as its fields.
        assertTrue(run("close").contains("filter filtergridap on bos_assistantdata_detail: [number, name]"));
        run("item advcontoolbarap edit", "child tree fieldtree check number", "child tree fieldtree check name", "child click btnok");
        assertTrue(run("click hyperlinkap").contains("a0=red, a1=红"));
        run("item toolbarap bar_save");
        DynamicObject saved = stored("BD05");
        // The saved rule holds a group.number row with id 1 that the user never entered.
        assertTrue(saved.getString("filterrule").contains("\"compareType\":\"67\",\"fieldName\":\"group.number\",\"id\":\"1\""));
        // Reopened in edit mode, the condition grid shows zero rows, so the group row exists only
        // in the stored rule.
        assertTrue(run("enter epbs_basedataobject status=EDIT appId=epbs pkId=" + saved.getLong("id")).contains("filter filtergridap: 0 rows"));
    }

    @Test
    void previewShowsTheRowsOfLaterPages() {
        // host-requests.json adds more rows, and status = D matches 23 values.
        run("data host-requests.json", NEW, "set type 1", "f7 valuesource", "child row billlistap 1", "close", "item advcontoolbarap edit",
                "child tree fieldtree check number", "child click btnok", "filter filtergridap status = D", "click hyperlinkap");
        // Page 2 shows 3 of 23 rows, starting at T21, which fits 20 rows per page: 23 - 20 = 3.
        assertTrue(run("page pentryentity 2").contains("grid pentryentity: 3 rows of 23\n  {id=0, seq=0, a0=T21"));
    }

    @Test
    void assistantDataWithAFilterRowOfTheUsersOwnSavesTheGroupRowInFront() {
        run("data host-requests.json", NEW, "set number BD14", "set name 尺码", "set type 2", "set orgfield 100", "f7 assistanttype",
                "child row billlistap 1", "close", "item advcontoolbarap edit", "child tree fieldtree check number",
                "child tree fieldtree check name", "child click btnok", "filter filtergridap number in S,L");
        assertTrue(run("item toolbarap bar_save").contains("operation save done"));
        // The pattern requires the group.number row to come before the user's own number row.
        assertTrue(stored("BD14").getString("filterrule").matches(".*\"fieldName\":\"group.number\".*\"fieldName\":\"number\".*"));
    }

    @Test
    void sourceWithoutTableIsRefused() {
        run(NEW, "set type 1", "f7 valuesource", "child row billlistap 0");
        // Row 0 of the value source is epbs_clearcache, which has no table, so closing the F7
        // gives a tip instead of taking it.
        assertEquals("[bos_entityobject] closed\n[epbs_basedataobject] tip: “epbs_clearcache”没有数据表，请选择其他值来源。", run("close"));
    }

    @Test
    void numberAndNameFlagsStayOnOneRowAcrossBothGrids() {
        run("enter epbs_basedataobject status=EDIT pkId=500 appId=epbs", "item cadvcontoolbarap addcustom");
        // Setting the number flag in one grid clears it in the other, and setting it on row 1
        // clears row 0, so at most one row holds it.
        run("set cisnumber#0 true");
        DynamicObjectCollection fields = runner.current().getModel().getEntryEntity("entryentity");
        assertFalse(fields.get(0).getBoolean("isnumber"));
        run("set isnumber#1 true");
        assertFalse(runner.current().getModel().getEntryEntity("centryentity").get(0).getBoolean("cisnumber"));
        assertTrue(fields.get(1).getBoolean("isnumber") && !fields.get(0).getBoolean("isnumber"));
    }

    @Test
    void customObjectNeedsAPrimaryKeyAndGetsStorageSlots() {
        run(NEW, "set number BD02", "set name 自定义", "set type 4", "set orgfield 100", "item cadvcontoolbarap addcustom",
                "item cadvcontoolbarap addcustom", "set cnumber#0 code", "set cname#0 编码", "set cnumber#1 title", "set cname#1 名称",
                "set cisnumber#0 true", "set cisname#1 true");
        // Without a primary key the save stops with a tip; marking row 0 as primary key lets it
        // pass.
        assertEquals("[epbs_basedataobject] tip: 自定义字段必须设置主键。", run("item toolbarap bar_save"));
        run("set isprimarykey#0 true");
        assertTrue(run("item toolbarap bar_save").contains("operation save done"));
        // Reads the relation rows for this object's custom-field ids, sorted by fieldname.
        DynamicObjectCollection slots = QueryServiceHelper.query("epbs_basedatarelation", "fieldname",
                new QFilter("fieldid", "in", QueryServiceHelper.query("epbs_basedataobject", "centryentity.id", new QFilter("number", "=", "BD02").toArray())
                        .stream().map(r -> r.getLong("centryentity.id")).toArray()).toArray(), "fieldname");
        // The two custom fields get slots field1 and field2.
        assertEquals("[{fieldname=field1}, {fieldname=field2}]", slots.toString());
    }

    @Test
    void saveChecksHeaderNumberRuleDuplicatesFlagsAndPermission() {
        run(NEW, "set name 资料", "set type 4", "set orgfield 100");
        // Each step fixes the previous failure, so the next check is reached: empty number,
        // leading dot, duplicate BDA, no number field, then the number and name flags on one row.
        assertEquals("[epbs_basedataobject] error: 编码不能为空。", run("item toolbarap bar_save"));
        run("set number .x");
        assertTrue(run("item toolbarap bar_save").contains("不可以小数点、半角横线开头"));
        run("set number BDA");
        assertEquals("[epbs_basedataobject] tip: “BDA”编码重复。", run("item toolbarap bar_save"));
        run("set number BD03", "item cadvcontoolbarap addcustom", "set cnumber#0 code", "set cname#0 编码", "set isprimarykey#0 true");
        assertEquals("[epbs_basedataobject] tip: 请指定编码字段。", run("item toolbarap bar_save"));
        run("set cisnumber#0 true", "set cisname#0 true");
        // Number and name flags on the same row are refused, with the focus moved to that row's
        // cisnumber cell.
        assertTrue(run("item toolbarap bar_save").contains("focus centryentity row 0 cisnumber"));
        run("user 2");
        // User 2 reaches the permission check only after all data checks pass.
        assertEquals("[epbs_basedataobject] error: 无“基础资料”的“新增”权限，请联系管理员。", run("item toolbarap bar_save"));
    }

    @Test
    void customFieldWithDataAsksBeforeDeleteAndTheSaveClearsItsColumn() {
        run("enter epbs_basedataobject status=EDIT pkId=510 appId=epbs isCopy=false");
        // Row 0 is the primary key and cannot be deleted; row 2 has stored data, so deleting it
        // asks first.
        assertTrue(run("select centryentity 0", "item cadvcontoolbarap delcustom").contains("tip: 主键不可删除。"));
        assertTrue(run("select centryentity 2", "item cadvcontoolbarap delcustom").contains("该字段下存在数据，是否继续进行删除？"));
        run("confirm yes", "item toolbarap bar_save");
        // After confirming and saving, field3 is emptied in both stored rows and the relation row
        // for field id 513 is gone.
        assertEquals("[{field3=}, {field3=}]", QueryServiceHelper.query("epbs_basedata", "field3", null).toString());
        assertFalse(QueryServiceHelper.exists("epbs_basedatarelation", new QFilter("fieldid", "=", 513L).toArray()));
    }

    @Test
    void editLocksTheSourceAndSaveAndNewStartsANewObjectInTheCatalog() {
        // Edit mode disables number, type and both source fields.
        assertTrue(run("enter epbs_basedataobject status=EDIT pkId=500 appId=epbs isCopy=false")
                .contains("disable [number, type, valuesource, assistanttype]"));
        run("click hyperlinkap", "filter filtergridap number = Entity");
        // Switching to previewtag hides pentryentity after a preview and a condition were applied.
        assertTrue(run("tab tabap previewtag").contains("hide [pentryentity]"));
        assertTrue(run("item toolbarap bar_saveandnew").contains("enable [number, type, valuesource, assistanttype]"));
        // Save-and-new clears the header and the sources but keeps catalog 2/c1.
        assertTrue(run("show").contains("number = \n  name = \n  type = \n  valuesource = null\n  assistanttype = null\n  catalog = 2/c1"));
        // Closing returns the saved id 500 to the caller.
        assertEquals("[epbs_basedataobject] return data: [500]\n[epbs_basedataobject] closed", run("item toolbarap bar_close"));
    }

    @Test
    void copyGetsNewNumberAndItsSourceIsNotDeletedOnClose() {
        run("enter epbs_basedataobject status=ADDNEW pkId=500 appId=epbs isCopy=true");
        // Copy opens in ADDNEW with number and name given suffixes.
        assertTrue(run("show").contains("number = BDA_copy\n  name = 维度类型资料_复制"));
        run("item toolbarap bar_close");
        // Closing the copy without saving leaves object 500 in place.
        assertTrue(QueryServiceHelper.exists("epbs_basedataobject", new QFilter("id", "=", 500L).toArray()));
    }
}
