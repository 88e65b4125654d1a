/*
 * Tests the administrator-assignment form that the model administrator list opens with distribute.
 * Before each test the list is opened for app epbs and row 1, model 30, is selected. The tests
 * cover loading the administrator rows, adding users from the selector, refusing to remove the
 * creator, and saving grants, revokes and an operation log. They also cover handing the creator
 * right to another administrator, confirming before changes are discarded, and removal from one
 * app only. admin() reads the stored type and apps of one user on one model.
 */
package kd.epm.epbs.formplugin.permission.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

class ModelAdminAssignPluginTest extends HostTry {
    @BeforeEach
    void open() {
        run("data roles-and-admins.json", "enter epbs_modeladminlist billFormId=epbs_model appId=epbs", "select billlistap 1");
    }

    private static DynamicObject admin(long model, long user) {
        // queryOne gives null when the user is not an administrator of the model; the removal
        // assertions rely on that.
        return QueryServiceHelper.queryOne("epbs_model_admin", "type,appnums", new QFilter("model", "=", model).and("user", "=", user).toArray());
    }

    @Test
    void assignmentLoadsTheAdministratorsOfTheRecord() {
        String opened = run("item toolbarap distribute");
        // The app combo offers only emr and epbs, and the appnums field is shown.
        assertTrue(opened.contains("combo appnums items [emr=管理报告, epbs=基础服务]\n[epbs_modeladmin_assign] show [appnums]"), opened);
        // appnums is stored with a comma before and after every app, as in ",emr,epbs,". Type 1
        // marks the creator; the transfer test moves it to another user.
        assertTrue(run("child show").contains("entryentity: 3 rows\n    {id=0, seq=1, usertype=bos_user, user=1/admin, type=1, appnums=,emr,epbs,}"
                + "\n    {id=0, seq=2, usertype=bos_user, user=2/zhang, type=2, appnums=,emr,epbs,}"
                + "\n    {id=0, seq=3, usertype=bos_usergroup, user=50/G01, type=2, appnums=,emr,}"));
    }

    @Test
    void administratorsAreAddedFromTheSelectorAndRemovedButNotTheCreator() {
        run("item toolbarap distribute");
        // the selector offers neither the administrators of the grid nor the current user
        assertTrue(run("child item advcontoolbarap addbaseuser").contains("3 rows\n  {id=3, number=li"));
        run("child select billlistap 0", "close");
        // Entry 0 is the creator (type 1), so the delete stops at a tip.
        assertEquals("[epbs_modeladmin_assign] tip: 用户是创建人，无法删除。", run("child select entryentity 0", "child item advcontoolbarap delentry"));
        // Removing zhang at entry 1 moves li, added from the selector, into seq 3.
        run("child select entryentity 1", "child item advcontoolbarap delentry");
        assertTrue(run("child show").contains("{id=0, seq=3, usertype=bos_user, user=3/li, type=2, appnums=,emr,epbs,}"));
    }

    @Test
    void saveStoresTheChangesGrantsAndRevokesAndIsReadBack() {
        // Adds li from the selector and removes zhang, so the save below both grants and revokes.
        run("item toolbarap distribute", "child item advcontoolbarap addbaseuser", "child select billlistap 0", "close",
                "child select entryentity 1", "child item advcontoolbarap delentry");
        String saved = run("child click save");
        // The list reports success and refreshes its administrator names to the new set.
        assertTrue(saved.contains("[epbs_modeladminlist] success: 分配完成。") && saved.contains("usersname=管理员;财务组;李四"), saved);
        // li is stored with both apps, zhang's row is gone, li receives an EMR_APP permission, and
        // an operation log row is written.
        assertEquals(",emr,epbs,", admin(30, 3).getString("appnums"));
        assertEquals(null, admin(30, 2));
        assertTrue(QueryServiceHelper.exists("perm_userperm", new QFilter("user", "=", 3L).and("app", "=", "EMR_APP").toArray()));
        assertTrue(QueryServiceHelper.exists("bos_log_operation", new QFilter("bizobj", "=", "epbs_modeladmin_assign").toArray()));
        assertTrue(run("select billlistap 1", "item toolbarap distribute", "child show").contains("user=3/li"));
    }

    @Test
    void creatorRightIsHandedToAManagerOnSave() {
        run("item toolbarap distribute");
        // Entry 1 is not the creator, so transfer is refused; only the type-1 row can be handed
        // over.
        assertEquals("[epbs_modeladmin_assign] tip: 只有创建人的权限可被转交。", run("child select entryentity 1", "child item advcontoolbarap transfer"));
        assertTrue(run("child select entryentity 0", "child item advcontoolbarap transfer").contains("label labelap: 管理员为体系创建人"));
        // The first user of the taruser selector is zhang (user 2), as the confirmation text
        // shows.
        run("child f7 taruser", "child row billlistap 0", "close");
        assertEquals("[epbs_transferselect] confirm (YesNo): 是否将“体系”名称为“报告体系”的创建人权限由：管理员 转交给：张三？", run("child click sure"));
        // After confirming and saving, the two users swap types and model 30's creator becomes
        // user 2.
        run("confirm yes", "child click save");
        assertEquals("1", admin(30, 2).getString("type"));
        assertEquals("2", admin(30, 1).getString("type"));
        assertEquals(2L, QueryServiceHelper.queryOne("epbs_model", "creator", new QFilter("id", "=", 30L).toArray()).getLong("creator"));
    }

    @Test
    void closingWithChangesAsksFirst() {
        run("item toolbarap distribute", "child select entryentity 1", "child item advcontoolbarap delentry");
        // With a pending removal, closing asks first. Cancel keeps the form open, and OK closes
        // without saving, so zhang is still type 2.
        assertTrue(run("close").endsWith("confirm (OKCancel): 检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。"));
        assertFalse(run("confirm cancel").contains("closed"));
        assertTrue(run("close", "confirm ok").contains("[epbs_modeladmin_assign] closed"));
        assertEquals("2", admin(30, 2).getString("type"));
    }

    @Test
    void assignmentFromOneAppTakesOnlyThatAppFromARemovedAdministrator() {
        // Opened for app bg, row 0 is model 31. After the removal is saved, user 2 keeps bgmd and
        // epbs on that model rather than losing the row.
        run("enter epbs_modeladminlist billFormId=epbs_model appId=bg", "select billlistap 0", "item toolbarap distribute",
                "child select entryentity 1", "child item advcontoolbarap delentry", "child click save");
        assertEquals(",bgmd,epbs,", admin(31, 2).getString("appnums"));
    }
}
