/*
 * Exercises the authorization-set page epbs_authset opened with authtype 1 to 4, loading
 * dimensions.json and auth-sets.json before each test. The tests drive the embedded child page's
 * toolbar and selectors, then click btnok to save. After saving they count the stored
 * epbs_auth_set rows through rows. Deleting a row in use asks first and removes its assignments on
 * save, unless another model's set still uses them. Picking business records, adding and removing
 * business tabs, and save-time checks on dimension combinations are covered too.
 */
package kd.epm.epbs.formplugin.permission.data.authset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

class AuthSetFormPluginTest extends HostTry {
    @BeforeEach
    void data() {
        run("data dimensions.json", "data auth-sets.json");
    }

    private static long rows(long model, String authtype) {
        // Counts entry rows of one model and kind in app emr whose group is above 0, so rows not
        // linked to a group are left out of the count.
        return QueryServiceHelper.query("epbs_auth_set", "entryentity.group", new QFilter("model", "=", model).and("appnum", "=", "emr")
                .and("authtype", "=", authtype).and("entryentity.group", ">", 0L).toArray()).size();
    }

    @Test
    void aModelGetsTheDefaultSetsAndARowInUseGoesWithItsAssignmentsOnSave() {
        String opened = run("open epbs_authset authtype=3 parentFormId=epbs_auth_bizset appId=epbs");
        // Kind 3 shows two tabs: one for dimension rights and one for business rights.
        assertTrue(opened.contains("control tabap: [admin_dim_tabpageap(维度管理权), admin_biz_tabpageap(业务管理权)]"), opened);
        // Model 10 starts with one grouped row from the loaded data.
        assertEquals(1, rows(10L, "3"));
        run("child select entryentity 0");
        // The selected row has assignments, so deleting it asks for confirmation and warns that
        // its permission records go too.
        assertTrue(run("child item advcontoolbarap bar_delrow").endsWith("删除授权设置记录后，权限记录同步被清除，将不再校验对应授权设置记录的数据权限，请确认是否删除。"));
        run("confirm yes", "click btnok");
        assertEquals(0, rows(10L, "3"));
        // Assignment 8001, which belonged to the deleted row, is gone after the save.
        assertFalse(QueryServiceHelper.exists("epbs_dataperm_assign", new QFilter("id", "=", 8001L).toArray()));
    }

    @Test
    void aModelsSavedSetsKeepTheAssignmentsOfAnotherModelOnTheSameRow() {
        // With auth.json loaded, node 12 is focused and its first row selected; that row's
        // assignments belong to another model.
        run("data auth.json", "open epbs_authset authtype=3 parentFormId=epbs_auth_bizset appId=epbs", "tree treeviewap click 12", "child select entryentity 0");
        // Here the delete goes through without a prompt.
        assertTrue(run("child item advcontoolbarap bar_delrow").endsWith("operation deleteentry done"));
        run("click btnok");
        assertEquals(0, rows(12L, "3"));
        // Assignment 8001 survives the save because the other model still uses it.
        assertTrue(QueryServiceHelper.exists("epbs_dataperm_assign", new QFilter("id", "=", 8001L).toArray()));
    }

    @Test
    void businessRecordsPickedInTheSelectorBecomeRows() {
        run("open epbs_authset authtype=3 fromSource=1 parentFormId=epbs_auth_bizset appId=epbs", "child tab tabap admin_biz_tabpageap");
        // On the business tab, bar_addrow opens the epbs_auth_bizset selector, which lists the
        // single record Report.
        assertTrue(run("child item advcontoolbarap bar_addrow").endsWith(": 1 rows\n  {id=12, number=Report, name=报表, appnum=emr, biztype=1, type=,2,3,} [appnum: 管理报告]"));
        // The picked record becomes a row whose authsetvalue joins entity and number with # and
        // which gets a new group id; after that the selector closes.
        assertTrue(run("child select billlistap 0", "child click btnok").matches("(?s).*authsetvalue=emr_report#Report, group=\\d+, hasperm=false, authbiztype=业务管理权, "
                + "single_dimtext=, multi_dimtext=, biztext=, admin_dimtext=, admin_biztext=报表, [^\n]*\n\\[epbs_auth_bizset\\] closed"));
        // the same record again is refused in the selector, which stays open
        run("child item advcontoolbarap bar_addrow", "child select billlistap 0");
        assertEquals("[epbs_auth_bizset] tip: 设置的数据存在重复性，不可录入。", run("child click btnok"));
        run("click btnok");
        // Model 0 ends with two grouped rows of kind 3, counting the one just added; the refused
        // repeat added nothing.
        assertEquals(2, rows(0L, "3"));
    }

    @Test
    void aBusinessTabIsAddedOnceWithOneRowAndRemoved() {
        run("open epbs_authset authtype=2 fromSource=1 parentFormId=epbs_auth_bizset appId=epbs", "child click adddimtab");
        // report already has a tab, so picking it again is refused inside the selector.
        assertEquals("[epbs_authtype_select] tip: “报表”已存在，无需重新引入。", run("child set combofield report", "child click btnok"));
        assertTrue(run("child set combofield plan", "child click btnok")
                .endsWith("[emr_authset_inh] control tabap: [report_tabpageap(报表), plan_tabpageap(计划)]"));
        // A row added on the plan tab is bound to emr_plan#plan.
        assertTrue(run("child tab tabap plan_tabpageap", "child item advcontoolbarap bar_addrow").contains("authsetvalue=emr_plan#plan"));
        run("child click deldimtab");
        // Confirming the delete leaves only the report tab.
        assertEquals("[emr_authset_inh] control tabap: [report_tabpageap(报表)]", run("confirm yes"));
    }

    @Test
    void saveRefusesCombinationsOfDimensionsWithAndWithoutRightsAndPermittedDimensionsInBusinessSets() {
        run("open epbs_authset authtype=1 fromSource=1 parentFormId=epbs_auth_bizset appId=epbs");
        // The kind-1 sets as loaded mix dimensions with and without rights in one combination, so
        // save is refused with the offending dimensions named.
        assertEquals("[emr_authset_inh] tip: 维度组合不符合要求,维度组合必须都是无权或有权，“组织；期间”。", run("click btnok"));
        run("open epbs_authset authtype=2 fromSource=1 parentFormId=epbs_auth_bizset appId=epbs", "tree treeviewap click 11");
        // For kind 2 at node 11, save is refused because a dimension in the combination is not
        // default no-right.
        assertEquals("[eb_authset_inh] tip: 维度组合不符合要求,维度组合配置必须是默认无权，“ENT”。", run("click btnok"));
    }

    @Test
    void threeRecordsPickedBesideARowSharingNoneOfThemAreAccepted() {
        // Inserts records straight into the store: business set 14 and record 15, whose entity is
        // epbs_auth_bizset itself.
        Store.get().insert("epbs_auth_bizset", Map.of("id", 14, "number", "News", "name", "快报", "appnum", "emr", "biztype", "1", "type", ",2,", "dseq", 14));
        Store.get().insert("epbs_auth_bizset", Map.of("id", 15, "number", "ref", "name", "引用", "appnum", "emr", "biztype", "2", "type", ",1,",
                "entitynumber", "epbs_auth_bizset", "dseq", 15));
        // A model-0 kind-4 set gets a row pointing at that entity, so it shares none of the three
        // records the selector will list.
        Store.get().insert("epbs_auth_set", Map.of("model", 0, "appnum", "emr", "authtype", "4", "authbiz", 15, "enable", true,
                "entryentity", List.of(Map.of("group", 9007, "entitynumber", "epbs_auth_bizset", "dimnumber", "X"))));
        run("open epbs_authset authtype=4 fromSource=1 parentFormId=epbs_auth_bizset appId=epbs", "child item advcontoolbarap bar_addrow");
        String picked = run("child select billlistap 0,1,2", "child click btnok");
        // All three picks are accepted, and the selector closes without a duplicate tip.
        assertTrue(picked.endsWith("[epbs_auth_bizset] closed"), picked);
    }
}
