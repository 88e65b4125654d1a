/*
 * Opens the tree member selector test_membertreef7 and checks the tree text it draws. On open it
 * shows the root and two levels, and further children load only when a node is expanded. Search,
 * the disabled-members box, the show type and the view each rebuild that text.
 */
package kd.epm.epbs.formplugin.member;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MemberTreeF7Test extends MemberF7Try {
    @Test
    void memberTreeLoadsALevelAtATimeAndSearches() {
        String opened = run("open test_membertreef7 appId=epbs " + param(""));
        assertTrue(opened.contains("tree lefttree:\n  root 产品\n    70 All 全部产品\n      71 P1 硬件\n      74 P2 软件"), opened);
        assertTrue(run("tree lefttree expand 71").contains("[72:P11 电脑, 73:P12 手机]"));
        assertTrue(run("search treesearch 手机").contains("70 All 全部产品\n      71 P1 硬件\n        73 P12 手机"));
        // Opening without the Member_F7 parameters gives a tip instead of a tree.
        assertTrue(run("open test_membertreef7 appId=epbs").startsWith("[test_membertreef7] tip: 维度成员f7初始化失败（参数为空）。"));
    }

    @Test
    void viewDisabledMembersAndShowTypeRebuildTheTree() {
        run("open test_membertreef7 appId=epbs " + param(""));
        assertTrue(run("set cbshowdisable true").contains("75 P3 停用产品"));
        assertTrue(run("set showtype NAME").contains("70 全部产品"));
        String empty = run("set view 61");
        // View 61 holds no members of this dimension, so only the root is drawn.
        assertTrue(empty.contains("tree lefttree:\n  root 产品") && !empty.contains("70"), empty);
        assertTrue(run("set view null", "show").contains("view = 61/V2"));
    }
}
