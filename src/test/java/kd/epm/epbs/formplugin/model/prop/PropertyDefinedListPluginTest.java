/*
 * Tests for the property-definition list drive the host session through its text commands, with
 * the dimension and member-property fixtures loaded before each test. The list is reached two
 * ways: from the dimension manager, and as a biz-model page through openForBizModel. The tests
 * check which rows each entry point lists, when deletion is refused for private or common
 * properties, and which status a linked form opens in. The biz-model column is checked by calling
 * packageData directly on the list's first plug-in. lastOpened reads the show parameters of the
 * form opened most recently.
 */
package kd.epm.epbs.formplugin.model.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Session;
import host.Store;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.epbs.HostTry;

class PropertyDefinedListPluginTest extends HostTry {
    @BeforeEach
    void data() {
        // Reloaded before each test, so every test starts from the same dimensions and properties,
        // and the row counts asserted below depend on these fixtures.
        run("data dimensions.json", "data member-properties.json");
    }

    /** The property list of dimension 101 as a biz-model page opens it (jump type 1). */
    private static FormView openForBizModel() {
        // Property 604 belongs to biz model 701 and property 605 to 702. Only 701 is passed as
        // bizModel below, which is why the biz-model test expects 604 but not 605.
        Store.get().insert("epbs_bizmodel", Map.of("id", 701, "model", 10, "number", "BM1", "name", "预算模型"));
        Store.get().insert("epbs_propertydefined", Map.of("id", 604, "model", 10, "dimension", 101, "number", "owner", "name", "负责人",
                "scope", "2", "bizmodel", 701));
        Store.get().insert("epbs_propertydefined", Map.of("id", 605, "model", 10, "dimension", 101, "number", "other", "name", "其他",
                "scope", "2", "bizmodel", 702));
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("epbs_propertydefined");
        p.setParentFormId("epbs_bizmodel");
        p.setCustomParam("model", 10L);
        p.setCustomParam("dimension", 101L);
        // Jump type "1" marks the opening as coming from a biz-model page, and that is what
        // switches the list to biz-model filtering and rules.
        p.setCustomParam("jumpType", "1");
        p.setCustomParam("bizModel", 701L);
        return Session.open(p, false);
    }

    private static FormShowParameter lastOpened() {
        // The last entry of Session.views() is taken to be the form opened most recently. This
        // throws if no view is open.
        return Session.views().get(Session.views().size() - 1).getFormShowParameter();
    }

    @Test
    void managerListsTheDimensionsPropertiesAndAddsOneInAModalForm() {
        run("enter epbs_dimension_manager appId=epbs");
        // The toolbar item only asks for the list, and the host refuses to open it. The following
        // "enter" goes into the requested form so its output can be read.
        assertTrue(run("item toolbarap propertydefined").contains("open refused"));
        String opened = run("enter");
        // The manager's list of dimension 101 starts with three rows, 601 first. After the save
        // below it holds four.
        assertTrue(opened.contains("list billlistap [number, name, datatype, scope]: 3 rows\n  {id=601, number=color"), opened);
        assertTrue(run("item toolbarap tblnew").contains("[epbs_propertydefined] opened epbs_propertydefined as Modal"));
        assertEquals(OperationStatus.ADDNEW, lastOpened().getStatus());
        // The new form receives dimension 101 and view 202 from the manager page.
        assertEquals("101 202", lastOpened().getCustomParam("dimension") + " " + lastOpened().getCustomParam("viewId"));
        // the form saved and closed: the list shows the new property
        run("child set number scale", "child set name 规模", "child set dimension 101", "child item toolbarap bar_save");
        String closed = run("close");
        assertTrue(closed.contains(": 4 rows"), closed);
        // An empty string means the modify button produced no output at all.
        assertEquals("", run("item toolbarap tblmodify"));
    }

    @Test
    void privatePropertyStillInAViewGroupIsNotDeleted() {
        run("enter epbs_dimension_manager appId=epbs", "item toolbarap propertydefined", "enter", "select billlistap 1");
        // Row 1 is a private property still in a view group, so deletion stops at a tip. Row 2
        // deletes, leaving two rows.
        assertEquals("[epbs_propertydefined] tip: 选中行含有私有属性无法删除。", run("item toolbarap tbldel"));
        run("select billlistap 2");
        assertTrue(run("item toolbarap tbldel").contains("operation delete done\n[epbs_propertydefined] list billlistap [number, name, datatype, scope]: 2 rows"));
        // a common property opens for editing; a private one opened from the manager is locked
        run("link billlistap number 1");
        assertEquals("EDIT false", lastOpened().getStatus() + " " + lastOpened().getCustomParam("shouldSetEditStatus"));
    }

    @Test
    void bizModelPageSeesCommonPropertiesAndItsOwnOnlyAndMayNotTouchCommonOnes() {
        openForBizModel();
        String rows = run("child show");
        // Only the common property 601 (scope 1) and 604 of biz model 701 are listed, in that
        // order. 605 is left out because its biz model is 702.
        assertTrue(rows.contains("2 rows\n  {id=601, number=color, name=颜色, datatype=1, scope=1}\n  {id=604, number=owner"), rows);
        run("child select billlistap 0");
        // Row 0 is the common property 601, which a biz-model page may not delete.
        assertEquals("[epbs_propertydefined] tip: 选中行含有公有属性无法删除。", run("child item toolbarap tbldel"));
        run("child link billlistap number 0");
        // From a biz-model page a common property opens in VIEW status, not EDIT.
        assertEquals("VIEW false", lastOpened().getStatus() + " " + lastOpened().getCustomParam("shouldSetEditStatus"));
    }

    @Test
    void bizModelColumnFallsBackToTheDomainThenToNone() {
        FormView list = openForBizModel();
        Store.get().insert("epbs_businessdomain", Map.of("id", 801, "model", 10, "number", "BD", "name", "财务领域"));
        // 606 has a business domain but no biz model, so it exercises the first fallback of the
        // column.
        Store.get().insert("epbs_propertydefined", Map.of("id", 606, "model", 10, "dimension", 101, "number", "dom", "name", "领域属性",
                "scope", "2", "businessdomain", 801));
        // Assumes PropertyDefinedListPlugin is the view's first plug-in; the cast fails otherwise.
        PropertyDefinedListPlugin plugin = (PropertyDefinedListPlugin) list.plugins().get(0);
        StringBuilder shown = new StringBuilder();
        for (long id : new long[]{604L, 606L, 601L}) {
            // Each event asks for the bizmodel.name column of one stored row. The formatted value
            // set by packageData is appended in id order.
            PackageDataEvent e = new PackageDataEvent(new ColumnDesc("bizmodel.name"), Store.get().loadOne("epbs_propertydefined", id), null);
            plugin.packageData(e);
            shown.append(e.getFormatValue()).append(' ');
        }
        // 604 shows its biz model's name, 606 falls back to its domain's name, and 601 falls
        // through to "无".
        assertEquals("预算模型 财务领域 无 ", shown.toString());
    }
}
