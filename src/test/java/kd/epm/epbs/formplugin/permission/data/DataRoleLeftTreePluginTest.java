/*
 * Tests the model tree on the left of the data-role editor. EDIT opens the editor in EDIT status
 * for the role id appended to it. The tests cover moving and deleting nodes, the confirmation for
 * nodes with assignments, the root that cannot be deleted, and the tree stored only on save. They
 * also cover adding models from the selector once and blocking a node click or tab switch while
 * the shown grid has an unconfigured row. tree() reads the stored nodes of a role.
 */
package kd.epm.epbs.formplugin.permission.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

class DataRoleLeftTreePluginTest extends HostTry {
    private static final String EDIT = "open epbs_dataperm_roleedit status=EDIT parentFormId=epbs_datarolelist roleId=";

    @BeforeEach
    void open() {
        run("data data-roles.json");
    }

    /** The stored tree of a role: "model/parent" in order. */
    private static List<String> tree(long roleId) {
        // Sorting by dseq makes the list follow the stored node order. Tests that compare it as a
        // set ignore that order.
        return QueryServiceHelper.query("epbs_dataperm_tree", "model,parent", new QFilter("role", "=", roleId).toArray(), "dseq").stream()
                .map(r -> r.getLong("model") + "/" + r.getLong("parent")).collect(Collectors.toList());
    }

    @Test
    void nodesAreMovedAndDeletedInThePageAndStoredOnSave() {
        run(EDIT + "201L");
        // Moving down puts 12 above 10 under root 0.
        assertTrue(run("click btn_movedown").contains("0 企业模型\n      12 经营体系\n      10 集团体系"));
        // Deleting node 12 closes the emr_dataperm_authentry grid shown for it.
        assertTrue(run("tree treeviewap click 12", "click btn_delete").contains("[emr_dataperm_authentry] closed"));
        // Node 10 has assignment records, so deleting it asks first. Cancel leaves the tree
        // untouched.
        assertTrue(run("tree treeviewap click 10", "click btn_delete")
                .endsWith("[epbs_dataperm_roleedit] confirm (OKCancel): 该体系已经添加数据权限记录，如果删除体系，将清除已有的数据权限记录，请确认。"));
        assertFalse(run("confirm cancel").contains("tree"));
        // Selecting root 0 disables delete, and the host refuses a click on a disabled button.
        assertTrue(run("tree treeviewap click 0", "click btn_delete").endsWith("disable [btn_delete]\n[epbs_dataperm_roleedit] refused: btn_delete is disabled"));
        // Nothing is stored before the save: the tree still has 4 rows.
        assertEquals(4, tree(201L).size());
        // After the confirmed delete and the save, role 201 has no tree rows and no assignments
        // left.
        run("tree treeviewap click 10", "click btn_delete", "confirm ok", "item toolbarap btn_save");
        assertEquals(List.of(), tree(201L));
        assertFalse(QueryServiceHelper.exists("epbs_dataperm_assign", new QFilter("role", "=", 201L).toArray()));
    }

    @Test
    void aLeafBusinessModelWithAssignmentsOfItsOwnAsksBeforeItGoes() {
        // 902 is a leaf business model of role 1430 from host-requests.json, with assignments of
        // its own.
        run("data host-requests.json", EDIT + "1430L", "tree treeviewap click 902");
        assertTrue(run("click btn_delete")
                .endsWith("confirm (OKCancel): 该业务模型已经添加数据权限记录，如果删除业务模型，将清除已有的数据权限记录，请确认。"));
    }

    @Test
    void modelsAreAddedFromTheSelectorOnce() {
        run(EDIT + "202L", "click btn_addnew", "child select entryentity 0");
        String added = run("child click btnok");
        // Selecting model 10 brings in 801 and 902 beneath it.
        assertTrue(added.contains("12 经营体系\n      10 集团体系\n        801 默认业务模型\n          902 往来关系模型"), added);
        run("item toolbarap btn_save");
        // Each stored node keeps the parent shown in the tree; 12 and 10 hang from root 0.
        assertEquals(Set.of("12/0", "10/0", "801/10", "902/801"), new HashSet<>(tree(202L)));
        assertTrue(QueryServiceHelper.exists("epbs_auth_set", new QFilter("model", "=", 10L).toArray()));
        // Adding the same model again is refused with an error.
        assertTrue(run("click btn_addnew", "child select entryentity 0", "child click btnok").contains("[epbs_dataperm_roleedit] error: 新增节点已经存在，不能重复添加。"));
    }

    @Test
    void aNodeClickOrTabSwitchWaitsForTheGridOfTheNodeLeft() {
        // Adds an empty row to the grid of the node shown on opening.
        run(EDIT + "201L", "child item advcontoolbarap addnewentry");
        // Both the tab switch and the node click stop first at the grid's tip about row 2.
        assertTrue(run("tab tabap epmltab").startsWith("[emr_dataperm_authentry] tip: 第2行存在未配置成员数据。"));
        assertTrue(run("tree treeviewap click 902").startsWith("[emr_dataperm_authentry] tip: 第2行存在未配置成员数据。\n[epbs_dataperm_roleedit] tree treeviewap"));
        // Removing the unconfigured second row lifts the block.
        run("child select entryentity 1", "child item advcontoolbarap deleteentry");
        String other = run("tree treeviewap click 902");
        // Node 902 opens the epbs_dataperm_authentry grid inside the editor.
        assertTrue(other.contains("[epbs_dataperm_authentry] opened epbs_dataperm_authentry as InContainer"), other);
        assertTrue(run("child show").contains("number_dim0=E02, name_dim0=华东"));
        String tab = run("tab tabap epmltab");
        // The epm tab closes that grid and disables delete; the model tab opens it again.
        assertTrue(tab.contains("[epbs_dataperm_authentry] closed\n[epbs_dataperm_roleedit] disable [btn_delete]"), tab);
        assertTrue(run("tab tabap modeltab").contains("[epbs_dataperm_authentry] opened"));
    }
}
