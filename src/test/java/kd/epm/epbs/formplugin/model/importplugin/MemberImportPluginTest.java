/*
 * Tests importing members into view 206 under member H, node 306, of view group 205. The nested
 * MemberImport gives the catalog F7 an empty parameter. Each test starts from `openImport` and
 * picks a source, either a base-data object (tree or list) or another view through `srcview`. It
 * checks 306 as the target, moves the choice with btngo and confirms. `view206` and `level2` then
 * read the stored rows back to check long numbers, levels, sources, objects, view groups and dseq
 * order, and one test also reads the operation log.
 */
package kd.epm.epbs.formplugin.model.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter;

/** Members of dimension 101 brought into member H of view 206, view group 205 (dimensions.json, member-import-sources.json). */
class MemberImportPluginTest extends HostTry {
    /** The smallest member import: the catalog F7 with no more settings. */
    public static class MemberImport extends MemberImportPlugin {
        @Override
        protected BaseDataF7Parameter getBaseDataF7Paramter() {
            return new BaseDataF7Parameter();
        }
    }

    @BeforeEach
    void openImport() {
        // Runs before each test, so every test starts on freshly loaded data with the import page
        // current.
        run("data dimensions.json", "data member-import-sources.json", "enter test_member_import appId=epbs modelId=10L dimensionId=101L viewId=206L parent=205L");
    }

    /** The base-data object of this row of the catalog F7 (0 DEPT, a tree; 1 PRJ, a list). */
    private String pickObject(int row) {
        // Import type 2 is the base-data import; the catalog list opens from baseobject, and
        // `enter` is followed by a row pick and a confirm. The returned output is what the page
        // shows after confirming, including the loaded source tree that callers search.
        run("set importtype 2", "click baseobject", "enter", "row billlistap " + row);
        return run("click btn_sure");
    }

    /** The members of view 206: long number, level, source type, source, object, base member's source type. */
    private static List<String> view206() {
        List<String> rows = new ArrayList<>();
        // Ordering by level then long number gives a fixed row order, so tests can compare against
        // a `List.of` literal.
        for (DynamicObject m : QueryServiceHelper.query("epbs_entitymembertree", "longnumber,level,sourcetype,source,object,member.sourcetype,viewgp",
                new QFilter("view", "=", 206L).toArray(), "level,longnumber")) {
            // An unset source type prints as an empty string, which is why root H reads "H 1  0 0
            // 205" with two double spaces.
            rows.add(m.getString("longnumber") + " " + m.getInt("level") + " " + m.getString("sourcetype") + " " + m.getLong("source") + " "
                    + m.getLong("object") + " " + m.getString("member.sourcetype") + " " + m.getLong("viewgp"));
        }
        return rows;
    }

    @Test
    void baseDataTreeNodesAreBroughtInWithTheirChildrenAndSavedOnConfirm() {
        String tree = pickObject(0);
        // Each tree level indents two more spaces, so 602 and 604 sit under 601, and 603 sits
        // under 602.
        assertTrue(tree.contains("601 D1 总部\n      602 D11 研发\n        603 D111 平台\n      604 D12 销售"), tree);
        // With includechild true and level 1, checking 602 also brings its child 603 under the
        // checked right node 306.
        String go = run("set includechild true", "set level 1", "tree treeleft check 602", "tree treeright check 306", "click btngo");
        // New nodes get generated ids, hence `\d+`, and carry the " （引入）" suffix until the import
        // is confirmed.
        assertTrue(go.matches("(?s).* D11 研发 （引入）\n    \\d+ D111 平台 （引入）\n.*"), go);
        assertTrue(run("click baritemconfirm").contains("[test_member_import] closed"));
        // Traced: D11 lands at level 2 under H with source type 3, source 602 (its base-data id),
        // object 610 and view group 205. D111 goes one level deeper with source 603.
        assertEquals(List.of("H 1  0 0  205", "H!D11 2 3 602 610 3 205", "H!D11!D111 3 3 603 610 3 205"), view206());
        String log = QueryServiceHelper.queryOne("bos_log_operation", "opdescription", new QFilter("opname", "=", "维度成员系统导入").toArray())
                .getString("opdescription");
        // The log counts both imported members, D11 and D111, as 2 rows for the dimension's name.
        assertEquals("维度“组织”，新增或修改更新维度成员（D11,D111）总共2条数据。", log);
    }

    @Test
    void membersOfAnotherViewAreCopiedWithANewBaseMemberOfTheirOwn() {
        // With srcview 202 the source is another view's members, so checking 302 with its children
        // brings 302 and 304.
        run("set srcview 202", "set includechild true", "set level 1", "tree treeleft check 302", "tree treeright check 306", "click btngo",
                "click baritemconfirm");
        // Members copied from a view keep their source ids 302 and 304 but carry object 0, unlike
        // the 610 of base data.
        assertEquals(List.of("H 1  0 0  205", "H!E01 2 3 302 0 3 205", "H!E01!E0101 3 3 304 0 3 205"), view206());
        DynamicObject copy = QueryServiceHelper.queryOne("epbs_entitymembertree", "isleaf,member,member.number,member.defcurrency",
                new QFilter("view", "=", 206L).and("number", "=", "E01").toArray());
        // The copy's base member is not 402, and the copy is not a leaf because E0101 was brought
        // in under it.
        assertTrue(copy.getLong("member") != 402L && !copy.getBoolean("isleaf"));
        // The new base member takes its number and its default currency 331 from the source
        // member.
        assertEquals("E01 331", copy.getString("member.number") + " " + copy.getLong("member.defcurrency"));
    }

    @Test
    void numbersTwiceInTheChoiceOrInTheViewGroupAreRefusedAndAListRowIsBroughtIn() {
        run("set importtype 2", "tree treeright check 306");
        // Moving with no base-data object picked is refused before anything is checked.
        assertEquals("[test_member_import] tip: 请选择基础资料实体。", run("click btngo"));
        pickObject(0);
        // D12 already exists in view group 205, so the move is refused and the tip points to
        // adding a shared member instead.
        assertEquals("[test_member_import] tip: “D12”成员已经在“核算视图组”视图组下存在，请使用新增共享成员功能。",
                run("tree treeleft check 604", "click btngo"));
        pickObject(1);
        // List rows 0 and 2 carry the same number, so the whole choice is refused; row 0 alone
        // then goes through.
        assertEquals("[test_member_import] tip: 所选的数据存在重复编码“p01”，请重新选择。", run("select billlistap 0,2", "click btngo"));
        assertTrue(run("select billlistap 0", "click btngo").contains("P01 一期 （引入）"));
        run("click baritemconfirm");
        // A list row brings no children: only P01 is added, with source 631 and object 620.
        assertEquals(List.of("H 1  0 0  205", "H!P01 2 3 631 620 3 205"), view206());
    }

    @Test
    void importedAndFormMembersComeAfterTheirSiblingsInTheirViewGroupAndMoveUp() {
        run("set importtype 2", "tree treeright check 306");
        pickObject(1);
        // Imports two list rows, then adds X1 through the member form under parent 306 of the same
        // view and saves it.
        run("select billlistap 0,1", "click btngo", "click baritemconfirm",
                "open test_entitymemberform parentFormId=epbs_dimension_manager status=ADDNEW modelId=10L viewId=206L parent=306L",
                "set number X1", "set name 新成员", "item toolbarap bar_save");
        // dseq counts on within view group 205: the imported P01 and P02 take 1 and 2, and the
        // form's X1 takes 3.
        assertEquals("[{number=P01, dseq=1, viewgp=205}, {number=P02, dseq=2, viewgp=205}, {number=X1, dseq=3, viewgp=205}]", level2());
        // Row 2 of the manager's member grid is P02, as the result shows; moving it up swaps its
        // dseq with P01's and leaves X1 at 3.
        run("enter epbs_dimension_manager appId=epbs model=10", "tree dimtree click 101", "tree viewtree click 206", "select treeentryentity 2",
                "item toolbarap member_move_up");
        assertEquals("[{number=P02, dseq=1, viewgp=205}, {number=P01, dseq=2, viewgp=205}, {number=X1, dseq=3, viewgp=205}]", level2());
    }

    private static String level2() {
        // Level-2 rows of view 206 ordered by dseq; the query result's string form is compared as
        // a whole.
        return QueryServiceHelper.query("epbs_entitymembertree", "number,dseq,viewgp", new QFilter("view", "=", 206L).and("level", "=", 2).toArray(),
                "dseq").toString();
    }
}
