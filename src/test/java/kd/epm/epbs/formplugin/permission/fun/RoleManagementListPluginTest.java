/*
 * Checks that delete, disable and export on the role list each write one operation log per role,
 * with a failure log for a role that is still referenced. Disabling also writes a
 * function-permission log.
 */
package kd.epm.epbs.formplugin.permission.fun;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

class RoleManagementListPluginTest extends HostTry {
    private static List<String> logs() {
        // Sorted by id, so the logs come back in the order the operations ran.
        return QueryServiceHelper.query("bos_log_operation", "opname,opdescription", new QFilter("bizobj", "=", "perm_role").toArray(), "id")
                .stream().map(r -> r.getString("opname") + ":" + r.getString("opdescription")).collect(Collectors.toList());
    }

    @Test
    void operationsOnRolesAreLoggedRoleByRole() {
        run("data roles-and-admins.json", "enter epbs_perm_rolelist billFormId=perm_role appId=epbs", "select billlistap 0,1");
        // Deleting both roles reports the one referenced by user roles; the other is deleted, as
        // the first log shows.
        assertEquals("[epbs_perm_rolelist] error: 数据“62”已被“用户角色”引用，不能删除。", run("op delete"));
        // Refresh drops the deleted role, so row 0 is now R02.
        run("op refresh", "select billlistap 0", "op disable", "op exportlist");
        assertEquals(List.of("删除:编码“R01”，删除成功。", "删除:编码“R02”，删除失败。", "禁用:编码“R02”，禁用成功。", "引出:“R02”引出数据成功。"), logs());
        assertEquals("禁用角色", QueryServiceHelper.queryOne("epbs_functionpermlog", "operation", new QFilter("role", "=", "R02 审核员").toArray())
                .getString("operation"));
    }
}
