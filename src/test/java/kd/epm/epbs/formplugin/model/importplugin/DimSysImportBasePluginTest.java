/*
 * Checks the member share screen that shares members of source view 202 into target view 203 under
 * parent 201. Each step drives the screen through HostTry's `run` script commands. It first
 * searches each tree separately, checking that each tree keeps its own search focus. It then
 * shares a node, moves the new shared node back, shares again, and cancels. The last check reads
 * the store to confirm that the cancelled share left no E02 row in view 203.
 */
package kd.epm.epbs.formplugin.model.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;

/** The two trees of the member share screen, view 202 beside view 203 (dimensions.json, entity-members.json). */
class DimSysImportBasePluginTest extends HostTry {
    /**
     * Reads the focus node id of the named tree on the current page, which is where a search or
     * next/previous step left it.
     */
    private String focus(String tree) {
        return ((TreeView) runner.current().getControl(tree)).getTreeState().getFocusNodeId();
    }

    @Test
    void searchesMoveAmongMatchesAndOnlyChosenNewNodesGoBackBeforeCancel() {
        run("data dimensions.json", "data entity-members.json", "enter epbs_member_sharev2 appId=epbs modelId=10L dimensionId=101L viewId=203L parent=201L",
                "set srcview 202");
        assertEquals("[epbs_member_sharev2] tree treeleft focus 302 E01 华东", run("search searchapleft E0"));
        // The next match after 302 in tree order is 304, E0101, not 303.
        assertEquals("[epbs_member_sharev2] tree treeleft focus 304 E0101 上海", run("click srcsearchnext"));
        // Stepping back returns the left tree to 302, while a search in the right tree moves only
        // the right tree's focus.
        run("click srcsearchbefore", "search searchapright M");
        assertEquals("302 305", focus("treeleft") + " " + focus("treeright"));

        // Nothing has been shared yet, so moving everything back finds no node to remove.
        assertEquals("[epbs_member_sharev2] tip: 没有可移除的节点。", run("click btnallback"));
        // Shares 303 under 305, then clears all checks so the following single move-back has
        // nothing selected.
        run("tree treeleft check 303", "tree treeright check 305", "click btngo", "click allclear1");
        assertEquals("[epbs_member_sharev2] tip: 请选择需要移除的节点。", run("click btnback"));
        TreeView right = runner.current().getControl("treeright");
        // The shared node gets a generated id, so it is read from the cached tree as the first
        // child of 305.
        String shared = AbstractTreeBuilder.getRootWithCache(right).getTreeNode("305").getChildren().get(0).getId();
        assertEquals("[epbs_member_sharev2] success: 移除成功。", run("tree treeright check " + shared, "click btnback"));
        assertNull(AbstractTreeBuilder.getRootWithCache(right).getTreeNode(shared));

        // The removed node's check is cleared first, then 303 is shared under 305 once more.
        run("tree treeright uncheck " + shared, "tree treeleft check 303", "tree treeright check 305", "click btngo");
        assertEquals("[epbs_member_sharev2] closed", run("click baritemcancel"));
        // The share made just before cancel was not written, so view 203 holds no member numbered
        // E02.
        assertFalse(QueryServiceHelper.exists("epbs_entitymembertree", new QFilter("view", "=", 203L).and("number", "=", "E02").toArray()));
    }
}
