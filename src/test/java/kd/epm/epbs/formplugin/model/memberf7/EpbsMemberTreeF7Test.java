/*
 * Tests the tree pickers. The member tree picker switches dimension, loading the first view and
 * members of the new one, and keeps the dimension and view picked for the next open. The period
 * tree lists the periods of each year under node keys `yearId@periodId`, and its search steps
 * through them and wraps around.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.TreeView;

class EpbsMemberTreeF7Test extends PickerTry {
    @Test
    void theDimensionSwitchesAndTheViewPickedIsTheNextOpensView() {
        String open = "open epbs_membertreef7 appId=epbs " + member("{\"modelId\":10,\"dimensionId\":101,\"enableDimension\":true}");
        String opened = run(open);
        // enableDimension shows the dimension field and panel.
        assertTrue(opened.contains("tree lefttree:\n  root 组织\n    301 All 全部组织\n      302 E01 华东") && opened.contains("show [dimension, dimensionpanel]"), opened);
        // another dimension: its first view and its members
        String account = run("set dimension 102", "show");
        // `show` prints field values as id/number, so the account dimension opens on view 212,
        // ACC_V.
        assertTrue(account.contains("root 科目\n    321 ACCT 科目") && account.contains("view = 212/ACC_V"), account);
        // Clearing the dimension leaves 102 in place.
        assertTrue(run("set dimension null", "show").contains("dimension = 102/ACC"));
        run("set dimension 101", "set view 203");
        // Opening the picker again starts on the view picked last, 203.
        assertTrue(run(open, "show").contains("view = 203/ENT_M"));
    }

    @Test
    void thePeriodTreeHasThePeriodsOfEachYearAndItsSearchGoesThroughThem() {
        String opened = run("open epbs_periodmembertreef7 appId=epbs " + period("{\"modelId\":10,\"dimensionId\":103}"));
        // The same period appears under each year with a key of yearId@periodId, such as 351@342
        // and 352@343.
        assertTrue(opened.contains("351@341 FY2024FY 2024年全年\n      351@342 FY2024M01 2024年一月") && opened.contains("352@343 FY2025M02 2025年二月"), opened);
        run("search treesearch 二月");
        assertEquals("351@343", focus());
        run("click treedown");
        assertEquals("352@343", focus());
        run("click treedown");
        // From 351@343 search moves down to 352@343, then wraps back to the first match.
        assertEquals("351@343", focus());
    }

    private String focus() {
        return ((TreeView) runner.current().getControl("lefttree")).getTreeState().getFocusNodeId();
    }
}
