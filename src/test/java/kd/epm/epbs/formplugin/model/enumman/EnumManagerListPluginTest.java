/*
 * Drives the enum manager of model 10 through item add, edit and delete, value add and edit in
 * child forms, value delete, moves, and cut and paste. It checks the grid order and the stored
 * parent, longnumber, level, isleaf and dseq fields. grid reads the current view's entry rows, and
 * value queries one stored value by its number.
 */
package kd.epm.epbs.formplugin.model.enumman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

/** The enum manager on the enums of model 10 (enums.json): COLOR (text: RED with DARKRED and PINK, BLUE) and RATE (numbers). */
class EnumManagerListPluginTest extends HostTry {
    @BeforeEach
    void openColors() {
        run("data enums.json", "enter epbs_enum_manager appId=epbs parentFormId=epbs_apphome model=10L", "tree treeviewap click 701");
    }

    /** The numbers of the grid's rows, in its order. */
    private String grid() {
        // Reads the entry rows of whatever view the runner holds as current, so it must be called
        // while the manager is on top.
        return runner.current().getModel().getEntryEntity("treeentryentity").stream().map(r -> r.getString("number"))
                .collect(Collectors.joining(","));
    }

    private static DynamicObject value(String number) {
        return QueryServiceHelper.queryOne("epbs_enum_val", "id,name,parent,longnumber,level,isleaf,dseq",
                new QFilter("number", "=", number).toArray());
    }

    @Test
    void managerOpensBehindItsLicenceCheckAndShowsTheItemsAndTheClickedItemsValuesAsATree() {
        String refused = run("open epbs_enum_manager appId=epbs parentFormId=epbs_apphome");
        // The direct open is refused for the licence, but the manager entered in setup stays
        // current, so the grid can still be read.
        assertTrue(refused.contains("open refused: 应用“epbs”未获得许可"), refused);
        assertEquals("RED,DARKRED,PINK,BLUE", grid());
        // Row 1, DARKRED, points to RED (711) through pid.
        assertEquals(711L, runner.current().getModel().getEntryRowEntity("treeentryentity", 1).getLong("pid"));
        String shown = run("set showtype 2");
        assertTrue(shown.contains("701 COLOR 颜色\n    702 RATE 税率"), shown);
        run("tree treeviewap click 702");
        // RATE's values come as R13 before R09, not in number order.
        assertEquals("R13,R09", grid());
    }

    @Test
    void itemIsAddedWithAUniqueNumberEditedAndDeletedOnlyWhenItHasNoValues() {
        run("click btnadd", "child set number COLOR", "child set name 尺码");
        // COLOR is already an item number, so the save is refused and the child form stays open
        // for the next set.
        assertEquals("[epbs_enum_item] tip: 编码不能重复。", run("child click bar_add"));
        assertTrue(run("child set number SIZE", "child click bar_add").contains("success: 保存成功。"));
        DynamicObject size = QueryServiceHelper.queryOne("epbs_enum_item", "id,dseq,model", new QFilter("number", "=", "SIZE").toArray());
        // The new item gets dseq 3 and the manager's model 10.
        assertEquals("3 10", size.getInt("dseq") + " " + size.getLong("model"));

        run("click btnedit", "child set name 色彩", "child click bar_add");
        assertEquals("色彩", Store.get().loadOne("epbs_enum_item", 701L).getString("name"));
        run("click btndel");
        // Item 701 still has values, so its delete is refused with a reference message.
        assertEquals("[epbs_enum_manager] operation result: 数据“701”已被“枚举值”引用，不能删除。", run("confirm yes"));

        // SIZE has no values, so clicking it and deleting it works.
        run("tree treeviewap click " + size.getLong("id"), "click btndel");
        assertTrue(run("confirm yes").contains("success: 删除成功。"));
        assertNull(Store.get().loadOne("epbs_enum_item", size.getLong("id")));
    }

    @Test
    void valueIsAddedUnderTheSelectedOneAndEditedFromItsLinkByThoseAllowedTo() {
        run("select treeentryentity 0", "item operationtoor baritemadd", "child set number LIGHTRED", "child set name 红");
        // 红 is already RED's name.
        assertEquals("[epbs_enum_val] tip: 名称不能重复。", run("child click bar_add"));
        run("child set name 浅红", "child click bar_add");
        // The new value goes last among RED's children, after PINK.
        assertEquals("RED,DARKRED,PINK,LIGHTRED,BLUE", grid());
        DynamicObject added = value("LIGHTRED");
        // Parent 711, longnumber RED!LIGHTRED, level 2 and dseq 3 follow from RED and its two
        // earlier children.
        assertEquals("711 RED!LIGHTRED 2 3", added.getLong("parent") + " " + added.getString("longnumber") + " " + added.getInt("level")
                + " " + added.getInt("dseq"));

        // A link on the number cell of row 3 opens LIGHTRED in the value form for editing.
        run("link treeentryentity number 3", "child set name 亮红");
        assertTrue(run("child click bar_add").contains("success: 修改成功。"));
        assertEquals("亮红", value("LIGHTRED").getString("name"));
        // cancel closes the form and keeps nothing of what was typed
        run("link treeentryentity number 3", "child set name 暗红");
        assertTrue(run("child click bar_cancel").contains("[epbs_enum_val] closed"));
        assertEquals("亮红", value("LIGHTRED").getString("name"));

        run("user 2");
        // User 2 lacks the value-edit permission, so the link only shows an error.
        assertEquals("[epbs_enum_manager] error: 无“枚举管理”的“枚举值修改”权限，请联系管理员。", run("link treeentryentity number 3"));
    }

    @Test
    void deletedValuesTakeTheirSubtreesAlongAndAParentLeftWithoutChildrenBecomesALeaf() {
        // Nothing is selected yet, so delete only shows a tip.
        assertEquals("[epbs_enum_manager] tip: 请选择要删除的枚举值。", run("item operationtoor baritemdel"));
        run("select treeentryentity 1,2", "item operationtoor baritemdel");
        assertTrue(run("confirm yes").contains("success: 枚举值删除成功。"));
        assertEquals("RED,BLUE", grid());
        // With both its children gone, RED turns into a leaf.
        assertTrue(value("RED").getBoolean("isleaf"));

        run("select treeentryentity 0", "item operationtoor baritemadd", "child set number ROSE", "child set name 玫红", "child click bar_add");
        assertEquals("RED,ROSE,BLUE", grid());
        // Deleting RED also removes ROSE, which was added under it just before.
        run("select treeentryentity 0", "item operationtoor baritemdel", "confirm yes");
        assertEquals("BLUE", grid());
        assertNull(value("ROSE"));
    }

    @Test
    void valueMovesPastItsNearestSiblingOnly() {
        run("select treeentryentity 2", "item operationtoor moveentryup");
        // PINK and DARKRED swap places, and their dseq values become 1 and 2.
        assertEquals("RED,PINK,DARKRED,BLUE", grid());
        assertEquals("1 2", value("PINK").getInt("dseq") + " " + value("DARKRED").getInt("dseq"));
        // PINK is now first among RED's children, so it cannot move up again.
        assertTrue(run("item operationtoor moveentryup").startsWith("[epbs_enum_manager] tip: 当前行已经是该层次第一行。"));
        run("select treeentryentity 0", "item operationtoor moveentrydown");
        // RED moves down past BLUE, and its children follow it.
        assertEquals("BLUE,RED,PINK,DARKRED", grid());
    }

    @Test
    void cutValuesArePastedWithTheirSubtreeUnderTheTargetOrAtTheTop() {
        assertTrue(run("item operationtoor enum_paste").startsWith("[epbs_enum_manager] tip: 请先剪切枚举值。"));
        run("select treeentryentity 0", "item operationtoor enum_cut", "select treeentryentity 1");
        // Row 1 is DARKRED, a child of the cut RED, so the paste is refused.
        assertTrue(run("item operationtoor enum_paste").startsWith("[epbs_enum_manager] tip: 不能粘贴到剪切的枚举值或其下级枚举值下。"));
        // Row 3 is BLUE, so RED and its subtree are pasted under it, each one level deeper.
        run("select treeentryentity 3");
        assertTrue(run("item operationtoor enum_paste").startsWith("[epbs_enum_manager] success: 粘贴成功。"));
        assertEquals("BLUE,RED,DARKRED,PINK", grid());
        assertEquals("BLUE!RED!DARKRED 3", value("DARKRED").getString("longnumber") + " " + value("DARKRED").getInt("level"));
        assertEquals(false, value("BLUE").getBoolean("isleaf"));

        // back to the top, after the other top values; BLUE is a leaf again
        run("select treeentryentity 1", "item operationtoor enum_cut", "select treeentryentity none", "item operationtoor enum_paste");
        assertEquals("BLUE,RED,DARKRED,PINK", grid());
        assertEquals("RED 1 3", value("RED").getString("longnumber") + " " + value("RED").getInt("level") + " " + value("RED").getInt("dseq"));
        assertTrue(value("BLUE").getBoolean("isleaf"));
    }
}
