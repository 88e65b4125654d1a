/*
 * Tests the data-role list with data-roles.json loaded. The list is opened, first refused and then
 * entered. The tests cover the role-group tree filter, linking to the editor, and copying a role
 * with its tree and assignments. They also cover delete with its log, per-user permission checks
 * on assign and copy, and the authorization-set dialogs reporting their save. count() counts the
 * stored rows matching a filter.
 */
package kd.epm.epbs.formplugin.permission.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

class DataRoleListPluginTest extends HostTry {
    @BeforeEach
    void open() {
        run("data data-roles.json");
    }

    private static int count(String entity, QFilter filter) {
        return QueryServiceHelper.query(entity, "id", filter.toArray()).size();
    }

    @Test
    void listShowsTheSharedRolesOfTheGroupAndOpensThemInTheEditor() {
        // The open is refused, and "enter" then goes into the list so its output can be checked.
        assertTrue(run("open epbs_datarolelist billFormId=epbs_dataperm_role appId=epbs").contains("open refused"));
        String opened = run("enter");
        // The group tree shows root 0 with group 1, and the list holds roles 201 and 202.
        assertTrue(opened.contains("tree treeviewap:\n  0 角色分组\n    1 总部") && opened.contains("2 rows\n  {id=201, number=R01")
                && opened.contains("{id=202, number=R02"), opened);
        // Clicking group 1 narrows the list to role 201.
        assertTrue(run("tree treeviewap click 1").contains("1 rows\n  {id=201"));
        assertTrue(run("link billlistap number 0").contains("[epbs_dataperm_roleedit] opened"));
        // After the editor is closed with yes, bar_new opens a form that shows role_number.
        assertTrue(run("close", "confirm yes", "item toolbarap bar_new").contains("role_number"));
    }

    @Test
    void copyStoresTheRoleWithItsTreeAndAssignmentsAndDeleteTakesThemAway() {
        run("enter epbs_datarolelist billFormId=epbs_dataperm_role appId=epbs", "row billlistap 0");
        // Copying row 0 (role 201) stores the copy at once and opens it in EDIT with role_number
        // editable.
        String copied = run("item toolbarap bar_copy");
        // The copy is the only role whose id is none of the fixture ids 201 to 203.
        DynamicObject copy = QueryServiceHelper.queryOne("epbs_dataperm_role", "id,number,name", new QFilter("id", "not in", new Long[]{201L, 202L, 203L}).toArray());
        assertTrue(copied.contains("[epbs_dataperm_roleedit] opened") && copied.contains("status EDIT") && !copied.contains("disable [role_number]"), copied);
        assertEquals("报表角色", copy.getString("name"));
        // The copy gets the 4 tree rows and 2 assignments of role 201.
        assertEquals(4, count("epbs_dataperm_tree", new QFilter("role", "=", copy.getLong("id"))));
        assertEquals(2, count("epbs_dataperm_assign", new QFilter("role", "=", copy.getLong("id"))));

        run("select billlistap 0", "item toolbarap bar_delete");
        // Deleting row 0 takes effect only after the yes confirmation.
        String deleted = run("confirm yes");
        assertTrue(deleted.contains("2 rows\n  {id=202"), deleted);
        assertEquals(0, count("epbs_dataperm_tree", new QFilter("role", "=", 201L)));
        assertEquals(0, count("epbs_dataperm_assign", new QFilter("role", "=", 201L)));
        // Role 201 loses its tree and assignments while the copy keeps its 4 tree rows.
        assertEquals(4, count("epbs_dataperm_tree", new QFilter("role", "=", copy.getLong("id"))));
    }

    @Test
    void deleteLogNamesTheDeletedRole() {
        run("enter epbs_datarolelist billFormId=epbs_dataperm_role appId=epbs", "row billlistap 0", "item toolbarap bar_delete", "confirm yes");
        // With a null filter, queryOne reads the log row written by the delete, whose description
        // names the role's code.
        assertEquals("编码：R01。", QueryServiceHelper.queryOne("bos_log_operation", "opdescription", null).getString("opdescription"));
    }

    @Test
    void usersAreAssignedOnlyToRolesOfModelsTheUserAdministers() {
        run("user 2", "enter epbs_datarolelist billFormId=epbs_dataperm_role appId=epbs");
        // User 2 has no modify right on role 202, so linking to it raises an exception.
        assertEquals("[epbs_datarolelist] exception: 无“数据权限角色”的“修改”权限，请联系管理员。", run("link billlistap number 1"));
        // Role 201 includes 集团体系, which user 2 does not administer, so assigning users and copying
        // are both refused.
        assertEquals("[epbs_datarolelist] error: 角色存在体系“集团体系”无管理权，无操作权限。", run("row billlistap 0", "item toolbarap bar_assignuser"));
        assertEquals("[epbs_datarolelist] error: 角色存在体系“集团体系”无管理权，无操作权限。", run("item toolbarap bar_copy"));
        // On role 202, assigning user groups opens as a new main tab page.
        assertEquals("[epbs_dataperm_role2user] opened epbs_dataperm_role2user as MainNewTabPage (page2)",
                run("row billlistap 1", "item toolbarap bar_assignusergrp"));
        // With nothing selected, copy only gives a tip.
        assertEquals("[epbs_datarolelist] tip: 请选择需要复制的角色。", run("select billlistap none", "item toolbarap bar_copy"));
    }

    @Test
    void authorizationSetsOpenFromTheListAndTheirSaveIsReported() {
        run("enter epbs_datarolelist billFormId=epbs_dataperm_role appId=epbs");
        assertTrue(run("item toolbarap bar_useset").contains("[epbs_authset] opened epbs_authset as Modal"));
        // Closing the dialog with "{}" as return data reports success, while closing it without
        // data reports nothing.
        assertTrue(run("close epbs_authset {}").endsWith("[epbs_datarolelist] success: 使用权设置保存成功。"));
        run("item toolbarap bar_adminset");
        assertFalse(run("close epbs_authset").contains("success"));
        run("item toolbarap bar_adminset");
        assertTrue(run("close epbs_authset {}").endsWith("[epbs_datarolelist] success: 管理权设置保存成功。"));
    }
}
