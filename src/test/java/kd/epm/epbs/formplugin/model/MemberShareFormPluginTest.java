/*
 * Exercises the member share form, which puts the members checked in the treeleft tree of view 202
 * as share nodes under the member checked in treeright, view 203, and writes them on confirm.
 * Setup opens the manager on model 10, selects dimension 101 and view 203, starts member_share,
 * enters the child form and sets source view 202. view203 reads the stored target tree back as
 * text rows.
 */
package kd.epm.epbs.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;

/** Entity members of view 202 shared under member M of view 203 (dimensions.json, entity-members.json). */
class MemberShareFormPluginTest extends HostTry {
    @BeforeEach
    void openShare() {
        run("data dimensions.json", "data entity-members.json", "enter epbs_dimension_manager appId=epbs model=10", "tree dimtree click 101",
                "tree viewtree click 203", "item toolbarap member_share", "enter", "set srcview 202");
    }

    private static List<String> view203() {
        List<String> rows = new ArrayList<>();
        // Rows are sorted by level and then by long number, and each row holds long number,
        // reference type, referenced member, parent number (empty for the root), level and a leaf
        // mark.
        for (DynamicObject m : QueryServiceHelper.query("epbs_entitymembertree", "longnumber,reftype,refmember,parent.number,isleaf,level",
                new QFilter("view", "=", 203L).toArray(), "level,longnumber")) {
            rows.add(m.getString("longnumber") + " " + m.getString("reftype") + " " + m.getLong("refmember") + " "
                    + m.getString("parent.number") + " " + m.getInt("level") + (m.getBoolean("isleaf") ? " leaf" : ""));
        }
        return rows;
    }

    @Test
    void aCheckedSubtreeIsSharedUnderTheTargetMemberAndSavedOnConfirm() {
        // Checking 302 also checks its child 304, and 305 is target member M.
        String go = run("tree treeleft check 302", "tree treeright check 305", "click btngo");
        assertTrue(go.contains("E01 华东 （共享）") && go.contains("E0101 上海 （共享）"), go);
        String out = run("click baritemconfirm");
        assertTrue(out.contains("[epbs_member_sharev2] closed") && out.contains("[epbs_dimension_manager] grid treeentryentity: 3 rows"), out);
        // Root M keeps reference type 0, shared rows get type 1 pointing at source members 302 and
        // 304, and M is no longer a leaf.
        assertEquals(List.of("M 0 0  1", "M!E01 1 302 M 2", "M!E01!E0101 1 304 E01 3 leaf"), view203());
        // The operation log entry named 成员共享 names the shared long numbers and ends with the
        // success text.
        String log = QueryServiceHelper.queryOne("bos_log_operation", "opdescription", new QFilter("opname", "=", "成员共享").toArray()).getString("opdescription");
        assertTrue(log.contains("M!E01!E0101") && log.endsWith("共享成功。"), log);
    }

    @Test
    void sharesAreRefusedUnderAShareOrBesideTheSameNumberAndOnlyNewNodesGoBack() {
        TreeView left = runner.current().getControl("treeleft");
        run("tree treeleft check 302");
        // Checking a parent checks its child as well, and unchecking child 304 also clears 302, so
        // nothing stays checked.
        assertEquals(List.of("302", "304"), left.getTreeState().getCheckedNodeIds());
        run("tree treeleft uncheck 304");
        assertEquals(List.of(), left.getTreeState().getCheckedNodeIds());
        // With no source member checked, go is refused with a tip to choose one.
        assertEquals("[epbs_member_sharev2] tip: 请选择源成员。", run("tree treeright check 305", "click btngo"));
        run("tree treeleft check 303", "click btngo");
        // Id of the share node just made under 305, its first child.
        String newNode = AbstractTreeBuilder.getRootWithCache(runner.current().getControl("treeright")).getTreeNode("305").getChildren().get(0).getId();
        // Sharing E02 again under the same target is refused, because a member with that number is
        // already there.
        assertEquals("[epbs_member_sharev2] tip: 在目标节点下已经存在编码为“E02”的成员，不能共享。", run("tree treeleft check 303", "click btngo"));
        run("click allclear", "tree treeright uncheck 305", "tree treeright check " + newNode, "tree treeleft check 304");
        // A share node can't take child members.
        assertEquals("[epbs_member_sharev2] tip: 共享成员不允许新增下级成员。", run("click btngo"));
        run("click allclear1", "tree treeright check 305");
        // Removing 305 is refused because it wasn't added in this session, while removing
        // everything takes back only the new nodes.
        assertEquals("[epbs_member_sharev2] tip: 不可移除非本次操作新增节点。", run("click btnback"));
        assertEquals("[epbs_member_sharev2] success: 移除成功。", run("click btnallback"));
        run("click baritemconfirm");
        // After confirm M is a leaf again and no row of reference type 1 is left.
        assertEquals(List.of("M 0 0  1 leaf"), view203());
        assertFalse(QueryServiceHelper.exists("epbs_entitymembertree", new QFilter("reftype", "=", "1").toArray()));
    }
}
