/*
 * Loads role groups and roles and drives the role list with its group tree. The tests check that a
 * group shows its own roles and those of its sub-groups, and that roles are added, edited, and
 * deleted together with their descendants. They also check that a user without administration
 * right can't delete, and that groups are added, refused at the root or while they hold roles, and
 * deleted with their sub-groups.
 */
package kd.epm.epbs.formplugin.grouptree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

class BaseTreeWithGroupListPluginTest extends HostTry {
    @BeforeEach
    void open() {
        run("data group-trees.json");
    }

    /**
     * True when a stored row of the entity has the id.
     */
    private static boolean exists(String entity, long id) {
        return QueryServiceHelper.exists(entity, new QFilter("id", "=", id).toArray());
    }

    @Test
    void groupTreeShowsTheRecordsOfAGroupAndItsSubGroups() {
        String opened = run("enter epbs_dataperm_rolelist appId=epbs");
        // Group 1 has sub-group 2 and group 3 stands alone, all under root 0; the list first shows
        // all four roles.
        assertTrue(opened.contains("tree treeviewap:\n  0 角色分组\n    1 总部\n      2 财务\n    3 销售") && opened.contains("treeentryentity: 4 rows"), opened);
        String g1 = run("tree treeviewap click 1");
        // Group 1 shows three roles, those of sub-group 2 included, and none of group 3.
        assertTrue(g1.contains("3 rows") && g1.contains("number=R21") && !g1.contains("number=R3"), g1);
        assertTrue(run("tree treeviewap click 3").contains("1 rows"));
        assertTrue(run("search searchap 财务").contains("number=R21"));
    }

    @Test
    void recordsAreAddedAndEditedInTheirFormAndDeletedWithDescendants() {
        run("enter epbs_dataperm_rolelist appId=epbs", "tree treeviewap click 2");
        assertTrue(run("item toolbarap bar_new").contains("[epbs_dataperm_role] opened epbs_dataperm_role"));
        assertTrue(run("child set number R22", "child set name 新角色", "child set group 2", "child set parent 102", "child op save", "close").contains("number=R22"));
        // The long number joins parent R2 and the new R22 with '!'.
        assertEquals("R2!R22", QueryServiceHelper.queryOne("epbs_dataperm_role", "longnumber", new QFilter("number", "=", "R22").toArray()).getString("longnumber"));
        assertEquals("[epbs_dataperm_rolelist] tip: 请选择需要编辑的数据。", run("item toolbarap bar_edit"));
        assertTrue(run("link treeentryentity number 1").contains("[epbs_dataperm_role] opened"));
        run("close", "tree treeviewap click 2", "select treeentryentity 0", "item toolbarap bar_delete");
        // Declining the delete confirm prints nothing and keeps the role.
        assertEquals("", run("confirm no"));
        assertTrue(exists("epbs_dataperm_role", 102));
        run("item toolbarap bar_delete", "confirm yes");
        // Role 103 goes with 102 as its descendant, while 101 stays.
        assertFalse(exists("epbs_dataperm_role", 102) || exists("epbs_dataperm_role", 103));
        assertTrue(exists("epbs_dataperm_role", 101));
    }

    @Test
    void roleWithoutAdministrationRightIsNotDeleted() {
        run("user 2", "enter epbs_dataperm_rolelist appId=epbs", "tree treeviewap click 3", "select treeentryentity 0");
        assertEquals("[epbs_dataperm_rolelist] error: 角色无管理权，无操作权限。", run("item toolbarap bar_delete"));
    }

    @Test
    void groupsAreAddedEditedAndDeletedWithTheirSubGroups() {
        run("enter epbs_dataperm_rolelist appId=epbs", "tree treeviewap click 0");
        assertEquals("[epbs_dataperm_rolelist] tip: 根节点不允许编辑。", run("click left_edit"));
        assertEquals("[epbs_dataperm_rolelist] tip: 根节点不允许删除。", run("click left_delete"));
        run("click left_new", "child set number G4", "child set name 新组", "child op save");
        assertTrue(run("close").contains(" 新组"));
        run("tree treeviewap click 3");
        assertEquals("[epbs_dataperm_rolelist] tip: 该分组已绑定角色数据，不允许删除。", run("click left_delete"));
        // With 101 gone, group 1 still refuses because roles 102 and 103 of its sub-group 2
        // remain; only after they are gone is group 1 deleted with sub-group 2.
        Store.get().delete("epbs_dataperm_role", java.util.List.of(101L));
        run("tree treeviewap click 1");
        assertEquals("[epbs_dataperm_rolelist] tip: 该分组已绑定角色数据，不允许删除。", run("click left_delete"));
        Store.get().delete("epbs_dataperm_role", java.util.List.of(102L, 103L));
        run("click left_delete");
        String deleted = run("confirm yes");
        // The refreshed tree keeps group 3 and no longer holds sub-group 2.
        assertTrue(deleted.contains("3 销售") && !deleted.contains("财务"), deleted);
        assertFalse(exists("epbs_dataperm_rolegroup", 2));
    }
}
