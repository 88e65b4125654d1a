/*
 * Opens the list of the member's report-up schemes before each test. The first test reports scheme
 * 1001 through the range dialog and checks the new execution and the group receive it creates. The
 * second test checks that enabled or used schemes refuse deletion, that a disabled, unused scheme
 * is deleted, and that the records button opens the executions of one scheme.
 */
package kd.epm.epbs.formplugin.erp.up.child;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.formplugin.erp.up.UpTry;

/**
 * The member's report-up schemes (1001 enabled and used, 1002 neither).
 */
class ErpMcRptSchemeListPluginTest extends UpTry {
    private String opened;

    @BeforeEach
    void list() {
        // The transcript of the opened list is kept for the listing checks.
        opened = run("open bos_list billFormId=epbs_mc_rptscheme parentFormId=epbs_apphome appId=epbs", "enter");
    }

    @Test
    void dataOfTheChosenRangeIsReportedAndTheGroupToldOfIt() {
        assertTrue(run("select billlistap 0", "item toolbarap bar_up").contains("[epbs_mc_dimrange] opened epbs_mc_dimrange as Modal"));
        // Closing the range dialog with a member JSON is what starts the report-up.
        assertTrue(run("close \"{\\\"ENT\\\":[\\\"E01\\\"]}\"").contains("[epbs_mc_rptscheme] success: 执行上报成功。"));
        // Executions up to 1105 are seeded, so an id above 1105 for scheme 1001 is the one just
        // made.
        DynamicObject execution = QueryServiceHelper.queryOne("epbs_mc_rpt_execrecord", "id,status,dimmemberjson",
                new QFilter("scheme", "=", 1001L).and("id", ">", 1105L).toArray());
        assertEquals("3 {\"ENT\":[\"E01\"]}", execution.getString("status") + " " + execution.getString("dimmemberjson"));
        DynamicObject receive = QueryServiceHelper.queryOne("epbs_mc_recscheme", "number,model,status",
                new QFilter("srcbatchid", "=", execution.getLong("id")).toArray());
        // The receive is found by its source batch id, which equals the execution's id; it carries
        // number RS01, the group's model 10 and status 1.
        assertEquals("RS01 10 1", receive.getString("number") + " " + receive.getLong("model") + " " + receive.getString("status"));
        // a range dialog closed with nothing chosen reports nothing
        run("item toolbarap bar_up", "close");
        // Six executions are the five of scheme 1001 plus the one made above, so the empty close
        // added none.
        assertEquals(6, QueryServiceHelper.query("epbs_mc_rpt_execrecord", "id", null).size());
    }

    @Test
    void schemesEnabledOrUsedAreNotDeletedAndTheRecordsOpenPerScheme() {
        // a scheme of a model no group notice reached is not listed
        assertTrue(opened.contains(": 2 rows") && !opened.contains("RS03"), opened);
        assertEquals("[epbs_mc_rptscheme] tip: 已启用或数据上传过的方案不允许删除。", run("select billlistap 0,1", "op delete"));
        assertTrue(run("select billlistap 1", "op donothing_enable").contains("RS02, name=试算上报, model=14, tarmodelname=集团体系, enable=true}"));
        assertTrue(run("op delete").contains("tip: 已启用或数据上传过的方案不允许删除。"));
        // Once disabled, unused scheme 1002 is deleted.
        run("op donothing_disable", "op delete");
        assertNull(row("epbs_mc_rptscheme", 1002, "id"));
        // The executions list is refused first, so the next enter shows it with scheme 1001 as its
        // parameter.
        assertTrue(run("select billlistap 0", "item toolbarap bar_record").contains("[epbs_mc_rpt_execrecord] open refused"));
        String records = run("enter");
        assertTrue(records.contains("opened list bos_list as MainNewTabPage (page1&1001)") && records.contains(": 5 rows"), records);
        assertEquals("emr_mc_rptsnapshot", runner.current().getFormShowParameter().getCustomParam("logFormId"));
        assertFalse(records.contains("scheme=1002"));
    }
}
