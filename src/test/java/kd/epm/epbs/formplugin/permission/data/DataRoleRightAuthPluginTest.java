/*
 * Drives the right-hand assignment grid of the data-role edit page through host script commands.
 * Each test loads data-roles.json and opens role 201 for editing, then sends child commands to the
 * embedded grid page. It then reads either the printed output or the stored epbs_dataperm_assign
 * records. The checks cover how ticking one permission column switches the others, which grid
 * states are refused with a tip when the tree node changes, and how authorization-group tabs are
 * added, refused when repeated, and deleted before save.
 */
package kd.epm.epbs.formplugin.permission.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.HostTry;
import kd.bos.servicehelper.QueryServiceHelper;

/** The right-hand grid through its smallest subclass, TestDataRoleRightAuthPlugin (test page emr_dataperm_authentry). */
class DataRoleRightAuthPluginTest extends HostTry {
    @BeforeEach
    void open() {
        // Runs before each test, so every test starts from the same loaded data and an edit page
        // open in EDIT status that the child commands act on.
        run("data data-roles.json", "open epbs_dataperm_roleedit status=EDIT parentFormId=epbs_datarolelist roleId=201L");
    }

    /** The stored assignments of the model node 10 of role 201: "group:permval:scope". */
    private static List<String> stored() {
        // Reads every assignment whose permtree is 301 and builds one group:permval:scope string
        // per entry row. The strings are sorted so the comparison does not depend on query order.
        // A missing scope comes out as the text null, which the last test strips.
        return QueryServiceHelper.query("epbs_dataperm_assign", "group,permval,entryentity.scope", new QFilter("permtree", "=", 301L).toArray()).stream()
                .map(r -> r.getLong("group") + ":" + r.getInt("permval") + ":" + r.getString("entryentity.scope")).sorted().collect(Collectors.toList());
    }

    private static String row(String shown, int i) {
        // Skips the three lines printed before the first grid row, so i = 1 reads the fifth line.
        // It then cuts the columns from number_dim1 up to info_dim4, leaving only the first
        // dimension and the permission flags to compare.
        return shown.split("\n")[3 + i].replaceAll("number_dim1.*info_dim4=, ", "");
    }

    @Test
    void gridShowsTheAssignmentsOfTheNodeAndItsPermissionsExcludeEachOther() {
        String shown = run("child show");
        // The loaded assignment shows as one row with read ticked alone.
        assertEquals("    {id=401, seq=1, number_dim0=E01, name_dim0=总部, range_dim0=10, view_dim0=, info_dim0=1000014＆1001＆0, "
                + "read=true, write=false, not_perm=false, give=false, except=false, manage=false}", row(shown, 0));
        // Ticks except, then give, then write, and then adds a row; the next show reveals which
        // earlier ticks each later one switched off.
        run("child set except#0 true", "child set give#0 true", "child set write#0 true", "child item advcontoolbarap addnewentry");
        shown = run("child show");
        // The three ticks leave write and give set and clear read and except, so write excludes
        // read and except but not give.
        assertTrue(row(shown, 0).endsWith("read=false, write=true, not_perm=false, give=true, except=false, manage=false}"), shown);
        // The row added afterwards comes up with write ticked alone.
        assertTrue(row(shown, 1).endsWith("read=false, write=true, not_perm=false, give=false, except=false, manage=false}"), shown);
    }

    @Test
    void gridIsRefusedWithoutAPermissionWithGiveAloneOrWithARepeatedMember() {
        // Clearing read leaves row 1 with no permission, and switching to tree node 12 runs the
        // grid check that refuses the switch with a tip.
        assertTrue(run("child set read#0 false", "tree treeviewap click 12").startsWith("[emr_dataperm_authentry] tip: 第1行未勾选权限项。"));
        // Give ticked alone is refused with its own tip, distinct from having no permission at
        // all.
        assertTrue(run("child set give#0 true", "tree treeviewap click 12").startsWith("[emr_dataperm_authentry] tip: 第1行授权权无法单独使用，必须设置其他权限项。"));
        // Fills a second row with the same member, info and range as row 1, so the pair is a
        // duplicate.
        run("child set read#0 true", "child item advcontoolbarap addnewentry", "child set number_dim0#1 E01", "child set info_dim0#1 1000014＆1001＆0",
                "child set range_dim0#1 10");
        assertTrue(run("tree treeviewap click 12").startsWith("[emr_dataperm_authentry] tip: 第1行与第2行记录相同。"));
        // Changing only the range of row 2 to 20 makes the rows distinct, so the save goes
        // through.
        run("child set range_dim0#1 20", "item toolbarap btn_save");
        // Both rows are stored under group 501, with scopes 20 and 10, listed in sorted order.
        assertEquals(List.of("501:2:20", "501:9:10"), stored());
    }

    @Test
    void authorizationGroupsAreAddedOnceAsTabsAndDeleted() {
        // The add-tab button opens epbs_dataperm_addtab offering the groups 501 and 502.
        assertTrue(run("child click btn_addnewtab").endsWith("[epbs_dataperm_addtab] combo combofield items [501=单维度-组织, 502=维度组合-组织+科目]"));
        String added = run("child set combofield 502", "child click btnok");
        assertTrue(added.contains("control tabap1: [authgroup501(单维度-组织), authgroup502(维度组合-组织+科目)]"), added);
        // Picking 501 again, which already has a tab, is refused.
        assertTrue(run("child click btn_addnewtab", "child set combofield 501", "child click btnok")
                .contains("[emr_dataperm_authentry] tip: 当前页签授权类型已引用，不可重复引用。"));
        // Adds a row with two dimensions and then selects tab 501, so btn_deletetab acts on that
        // tab.
        run("child item advcontoolbarap addnewentry", "child set number_dim0#0 E01", "child set info_dim0#0 1000014＆1001＆0", "child set number_dim1#0 A01",
                "child set info_dim1#0 1000020＆2001＆0", "child tab tabap1 authgroup501");
        assertTrue(run("child click btn_deletetab").endsWith("confirm (OKCancel): 是否确认删除分配记录页签？"));
        // Confirming removes tab 501 and leaves only 502.
        assertTrue(run("confirm ok").contains("control tabap1: [authgroup502(维度组合-组织+科目)]"));
        run("item toolbarap btn_save");
        // Blanks the null scope and merges duplicates, so every stored row of group 502 reduces to
        // a single entry with permval 2 and nothing of 501 remains.
        assertEquals(List.of("502:2:"), stored().stream().map(s -> s.replace("null", "")).distinct().collect(Collectors.toList()));
    }
}
