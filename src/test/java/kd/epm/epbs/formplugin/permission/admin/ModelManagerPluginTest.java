/*
 * Tests the model administrator list opened by LIST for app epbs. It checks the administered rows
 * with creator and joined administrator names, switching to the app tab, searching by
 * administrator name, and visibility through group membership. It also checks that a search holds
 * across tabs, how distribute opens and refreshes, and the refusal texts for an unlicensed app or
 * a user who administers nothing.
 */
package kd.epm.epbs.formplugin.permission.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.epm.epbs.HostTry;

class ModelManagerPluginTest extends HostTry {
    private static final String LIST = "enter epbs_modeladminlist billFormId=epbs_model appId=epbs";

    @BeforeEach
    void data() {
        run("data roles-and-admins.json");
    }

    @Test
    void listShowsTheAdministeredRecordsWithTheirAdministratorsAndFilters() {
        String models = run(LIST);
        // Two rows are listed. usersname joins users and groups with ";", as in 管理员;张三;财务组.
        assertTrue(models.contains("2 rows") && models.contains("{id=30, number=M30, name=报告体系, creatorname=管理员, appnums=,emr,, usersname=管理员;张三;财务组}"), models);
        // The app-type tab lists apps instead of models.
        assertTrue(run("tab tabap apptypetab2").contains("1 rows\n  {id=2, number=epdm, name=数据管理, usersname=管理员}"));
        assertTrue(run("tab tabap modeltab1", "search filtercontainerap usersname=财务").contains("1 rows\n  {id=30"));
        // a user sees what the groups they are in administer
        assertTrue(run("user 3", LIST).contains("1 rows\n  {id=30"));
    }

    @Test
    void anAdministratorSearchHoldsOnTheNextTab() {
        run("data host-requests.json", "user 9", LIST, "tab tabap apptypetab2", "search filtercontainerap usersname=赵六");
        // The search entered on the app tab still filters the model tab after switching.
        assertTrue(run("tab tabap modeltab1").contains("2 rows\n  {id=1440"));
    }

    @Test
    void distributeOpensTheAssignmentOfOneRecordAndRefreshesAfter() {
        run(LIST);
        // With no row selected, distribute only gives a tip.
        assertEquals("[epbs_modeladminlist] tip: 请选择一条记录进行管理员指定。", run("item toolbarap distribute"));
        assertTrue(run("select billlistap 1", "item toolbarap distribute").contains("opened epbs_modeladmin_assign as Modal"));
        // Closing the assignment form refreshes the list.
        assertTrue(run("close").contains("[epbs_modeladmin_assign] closed\n[epbs_modeladminlist] list billlistap"));
    }

    @Test
    void pageIsRefusedToAUserWhoAdministersNothing() {
        String open = "open epbs_modeladminlist billFormId=epbs_model appId=epbs parentFormId=epbs_apphome";
        // Opened directly from the app home, the default user is refused for licence, user 4 for
        // having no administrator right, and app cm gives the same no-right text.
        assertEquals("[epbs_modeladminlist] open refused: 应用“epbs”未获得许可，无法打开“epbs_modeladminlist”。", run(open));
        assertEquals("[epbs_modeladminlist] open refused: 当前用户无体系管理员权限，无法进行操作。", run("user 4", open));
        assertEquals("[epbs_modeladminlist] open refused: 当前用户无体系管理员权限，无法进行操作。", run(open.replace("appId=epbs", "appId=cm")));
    }
}
