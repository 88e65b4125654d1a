/*
 * Opens the tree-plus-list lookup epbs_dataperm_rolef7 from a test caller page in three ways and
 * checks what the lookup shows and returns. Caller builds a TreeListF7Context per button: a
 * group-to-role context with role 101 preselected, a catalog context limited to catalog 2 and
 * built by CatalogTreeBillListBuilder, or a long-number context over custom members with leaves
 * only. All three then query all children and allow several picks, and the result arrives in
 * closedCallBack under the action id pick.
 */
package kd.epm.epbs.formplugin.treelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

class TreeListSelectedF7HelperTest extends HostTry {
    /** A page that opens the tree-plus-list lookup as other screens do, and shows what comes back. */
    public static class Caller extends AbstractBaseFormPlugin {
        @Override
        public void registerListener(EventObject e) {
            // The three buttons all route to click, which tells them apart by key.
            addClickListeners("btn_pick", "btn_catalog", "btn_leaf");
        }

        @Override
        public void click(EventObject evt) {
            String key = ((Control) evt.getSource()).getKey();
            TreeListF7Context ctx;
            if ("btn_catalog".equals(key)) {
                CatalogTreeBillListContext catalog = new CatalogTreeBillListContext("epbs_dataperm_rolegroup", "epbs_dataperm_role");
                // Restricts the tree to catalog 2.
                catalog.setCatalogs(List.of(2L));
                catalog.setTreeBuilderClazz(CatalogTreeBillListBuilder.class.getName());
                ctx = catalog;
            } else if ("btn_leaf".equals(key)) {
                ctx = new TreeListF7Context("epbs_custommembertree", "epbs_custommembertree");
                // Long-number mode together with leaf-only makes a node list the leaves below it,
                // as the last test checks.
                ctx.setQueryByLongNumber(true);
                ctx.setOnlyLeaf(true);
            } else {
                ctx = new TreeListF7Context("epbs_dataperm_rolegroup", "epbs_dataperm_role");
                // Preselects role 101, which shows in the card when the lookup opens.
                ctx.setSelectRecords(List.of(101L));
            }
            // Set after the branch, so every context queries children and allows several picks.
            ctx.setQueryAllChilds(true);
            ctx.setMultiSelect(true);
            // Opens the lookup with this page as owner and pick as the action id that
            // closedCallBack reports.
            TreeListSelectedF7Helper.openF7("epbs_dataperm_rolef7", ctx, this, "pick");
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            // Shows the action id followed by the returned ids.
            getView().showMessage(e.getActionId() + " " + e.getReturnData());
        }
    }

    @BeforeEach
    void data() {
        run("data group-trees.json", "open test_treelistcaller appId=epbs parentFormId=epbs_apphome");
    }

    @Test
    void lookupBrowsesByGroupKeepsThePicksAcrossNodesAndReturnsThem() {
        // The click's output reports the open as refused, and the enter that follows brings the
        // lookup up.
        assertTrue(run("click btn_pick").contains("open refused"));
        String opened = run("enter");
        // Because children are queried, the root shows all four roles, and 101 is already in the
        // card.
        assertTrue(opened.contains("card rightselect: [101=管理员角色(R1)]") && opened.contains("4 rows"), opened);
        assertTrue(run("tree treeviewap click 2").contains("2 rows"));
        String picked = run("row billlistap 1");
        // Ticking row 1 under group 2 adds 103 beside the preselected 101.
        assertTrue(picked.contains("card rightselect: [101=管理员角色(R1), 103=财务子角色(R21)]"), picked);
        // The third output line is the caller's message: the action id pick and the ids 101 and
        // 103.
        assertEquals("[test_treelistcaller] message: pick [101, 103]", run("click btnok").split("\n")[2]);
    }

    @Test
    void catalogTreeKeepsOnlyTheBranchesWithPermission() {
        run("click btn_catalog");
        String opened = run("enter");
        // Only branch 2 of the tree remains, with its two roles.
        assertTrue(opened.contains("tree treeviewap:\n  2 财务\n") && opened.contains("2 rows"), opened);
    }

    @Test
    void aLookupOpenedBesideAnotherShowsItsOwnTree() {
        run("click btn_pick", "enter", "open test_treelistcaller appId=epbs parentFormId=epbs_apphome", "click btn_leaf");
        // A second caller's lookup, opened while the first is still open, shows the custom member
        // tree rather than the role groups.
        assertTrue(run("enter").contains("tree treeviewap:\n  0 自定义维度成员\n"));
    }

    @Test
    void longNumberModeListsTheLeavesUnderTheNode() {
        run("click btn_leaf", "enter");
        String leaves = run("tree treeviewap click 71");
        // Node 71 lists its two leaves, P11 and P12.
        assertTrue(leaves.contains("2 rows") && leaves.contains("P11") && leaves.contains("P12"), leaves);
    }
}
