/*
 * Tests the data-role editor. A second user opening a role that is being edited gets VIEW status,
 * and a role with a model the user does not administer is refused. A new role starts with its
 * group preset. Save stores the role and its node grid but is blocked while the grid has an
 * unconfigured row. Closing asks first when there are changes and releases the epbs_mutex lock.
 * stored() reads one field of one row by id.
 */
package kd.epm.epbs.formplugin.permission.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

class DataRolePluginTest extends HostTry {
    private static final String EDIT = "open epbs_dataperm_roleedit status=EDIT parentFormId=epbs_datarolelist roleId=";

    @BeforeEach
    void open() {
        run("data data-roles.json");
    }

    private static Object stored(String entity, String field, long id) {
        return QueryServiceHelper.queryOne(entity, field, new QFilter("id", "=", id).toArray()).get(field);
    }

    @Test
    void editorLoadsTheRoleAndLocksItForOneUser() {
        String opened = run("user 2", EDIT + "202L", "show");
        assertTrue(opened.contains("status EDIT") && opened.contains("role_number = R02\n  role_name = 经营角色"), opened);
        // While user 2 holds the role, user 1 gets VIEW status and an error naming the holder.
        String second = run("user 1", EDIT + "202L");
        assertTrue(second.contains("status VIEW\n[epbs_dataperm_roleedit] error: 数据正在被用户“张三”编辑，请稍后再试。"), second);
        // Role 201 includes 集团体系, which user 2 does not administer, so the editor is refused
        // outright.
        assertEquals("[epbs_dataperm_roleedit] open refused: 角色存在体系“集团体系”无管理权，无操作权限。", run("user 2", EDIT + "201L"));
        String added = run("user 1", "open epbs_dataperm_roleedit status=ADDNEW parentFormId=epbs_datarolelist group=1L", "show");
        // A new role starts with role_number disabled and group 1 taken from the group parameter.
        assertTrue(added.contains("disable [role_number]") && added.contains("role_group = 1/G1"), added);
    }

    @Test
    void saveStoresTheRoleAndTheGridOfTheNodeButNotAGridTheNodeRefuses() {
        // Sets the write flag on row 0 of the node grid before the save.
        run(EDIT + "201L", "set role_name 新报表角色", "child set write#0 true");
        assertTrue(run("item toolbarap btn_save").contains("success: 保存成功。"));
        assertEquals("新报表角色", stored("epbs_dataperm_role", "name", 201L).toString());
        // The saved grid row of tree node 301 stores permval 2.
        assertEquals(2, QueryServiceHelper.queryOne("epbs_dataperm_assign", "permval", new QFilter("permtree", "=", 301L).toArray()).getInt("permval"));

        run("child item advcontoolbarap addnewentry", "child set read#0 true", "set role_name 再改名");
        // The unconfigured second row blocks the whole save, so the name stays at the value saved
        // earlier.
        assertEquals("[emr_dataperm_authentry] tip: 第2行存在未配置成员数据。", run("item toolbarap btn_save"));
        assertEquals("新报表角色", stored("epbs_dataperm_role", "name", 201L).toString());
    }

    @Test
    void closingWithChangesAsksAndLetsTheLockGo() {
        // Without changes, close needs no confirmation.
        assertTrue(run(EDIT + "202L", "close epbs_dataperm_roleedit").contains("[epbs_dataperm_roleedit] closed"));
        run(EDIT + "202L", "set role_name 改名");
        assertTrue(run("close epbs_dataperm_roleedit").endsWith("confirm (YesNo): 数据已经改变，是否继续退出？"));
        assertFalse(run("confirm no").contains("closed"));
        // The lock row numbered 202 stays while the editor is open and is removed once the close
        // is confirmed; the name is unchanged because nothing was saved.
        assertTrue(QueryServiceHelper.exists("epbs_mutex", new QFilter("number", "=", "202").toArray()));
        assertTrue(run("close epbs_dataperm_roleedit", "confirm yes").contains("[epbs_dataperm_roleedit] closed"));
        assertFalse(QueryServiceHelper.exists("epbs_mutex", new QFilter("number", "=", "202").toArray()));
        assertEquals("经营角色", stored("epbs_dataperm_role", "name", 202L).toString());
    }
}
