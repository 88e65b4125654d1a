/*
 * Opens the scheme list before each test and keeps that transcript in opened. Tests then select
 * and link rows, run toolbar items and a tenant task, and check the transcript together with the
 * records, notices and to-dos read with rows(). change() edits tenant addresses and notice states
 * in the database to steer what an execution or a status check sees. last() reads the show
 * parameter of the newest view, to check what a link passed on.
 */
package kd.epm.epbs.formplugin.erp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Session;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * The group's distribution schemes: 901 (model 10, its batch received), 902 (model 11, never distributed), 903 (of
 * model 13, which the user does not administer).
 */
class EpbsMcDisSchemeListPluginTest extends ErpTry {
    private String opened;

    @BeforeEach
    void list() {
        opened = run(SCHEMES, "enter");
    }

    @Test
    void schemesOfTheUsersModelsShowTheStatusOfTheirBatch() {
        // Scheme 903 is absent. Each row shows the status of its batch, and batch 0 shows as not
        // distributed.
        assertTrue(opened.contains(": 2 rows\n  {id=901, number=S01, name=年度分发, model=10, batchid=5001} [status: 已接收]\n"
                + "  {id=902, number=S02, name=预算分发, model=11, batchid=0} [status: 未分发]"), opened);
    }

    @Test
    void theNumberOrModifyOpensTheAppsConfigurationOfTheScheme() {
        // Modify with no row selected gives a tip instead of opening anything.
        assertEquals("[epbs_mc_disscheme] tip: 请选择要执行的数据。", run("item toolbarap bar_modify").replace("[epbs_mc_disscheme] operation modify done\n", ""));
        assertTrue(run("link billlistap number 0").contains("[emr_disscheme_info_edit] opened emr_disscheme_info_edit as MainNewTabPage (page1_emr_disscheme_info_edit901)"));
        // The configuration page gets the scheme id as a custom parameter.
        assertEquals(Long.valueOf(901L), last().getCustomParam("schemeId"));
        assertTrue(run("close").contains("list billlistap"));
    }

    @Test
    void executeTellsEachTargetAndShowsWhatFailed() {
        String done = run("select billlistap 0", "item toolbarap bar_execute");
        assertTrue(done.contains("tip: 执行分发完成：成功1个目标，失败1个目标。") && done.contains("[status: 分发失败]"), done);
        // These are the records of the new batch. The second one fails because its tenant has no
        // address for the notice API.
        List<DynamicObject> records = rows("epbs_mc_scheme_record", "tenant,status,msg", new QFilter("batchid", ">", 5001L));
        assertEquals("3 7 no address for api epbs_mc_schemenotice", records.get(0).getString("status") + " " + records.get(1).getString("status")
                + " " + records.get(1).getString("msg"));
        // T01 got the notice of its target, named with the source business model, and a to-do
        DynamicObject notice = rows("epbs_mc_scheme_notice", "tarmodel,status,srcbizmodelname", new QFilter("scheme", "=", 901L).and("batchid", ">", 5001L)).get(0);
        assertEquals("14 1 经营域", notice.getLong("tarmodel") + " " + notice.getString("status") + " " + notice.getString("srcbizmodelname"));
        // told again in that batch (a retry of the target), it keeps the one to-do
        run("task kd.epm.epbs.business.erp.task.McSchemeTarTenantExecuteTask schemeId=901 tenantId=801 tarModelId=14 tarBizModelId=702");
        assertEquals(1, rows("epbs_mc_todo", "id", new QFilter("scheme", "=", 901L)).size());
    }

    @Test
    void theBatchLinkAsksTheTenantsWhetherTheyReceivedIt() {
        // With an address for tenant 802, both targets are reached, and the row waits for receipt.
        change("UPDATE t_epbs_ctsy_tenant SET furl = 'http://t02' WHERE fid = 802");
        assertTrue(run("select billlistap 0", "item toolbarap bar_execute").contains("[status: 待接收]"));
        // The batch link asks the tenants again, and the status stays the same until the notice
        // state changes.
        assertEquals("[epbs_mc_disscheme] success: 检查状态成功。", run("link billlistap batchid 0"));
        // Setting the new batch's notices to state 2 makes the next check show the batch as
        // received.
        change("UPDATE t_epbs_mc_scheme_notice SET fstatus = '2' WHERE fscheme = 901 AND fbatchid > 5001");
        String checked = run("link billlistap batchid 0");
        assertTrue(checked.contains("[status: 已接收]") && checked.endsWith("success: 检查状态成功。"), checked);
    }

    @Test
    void processLogAndRecordsOpenFromTheList() {
        assertTrue(run("link billlistap status 0").contains("[epbs_mc_scheme_process] opened epbs_mc_scheme_process as Modal"));
        // The process form opens on the scheme's primary key, 901.
        assertEquals(901L, ((kd.bos.base.BaseShowParameter) last()).getPkId());
        run("select billlistap 0");
        assertTrue(run("item toolbarap bar_showlog").contains("[epbs_mc_execlog_rpt] opened epbs_mc_execlog_rpt as MainNewTabPage"));
        assertEquals(Long.valueOf(901L), last().getCustomParam("schemeId"));
        assertTrue(run("item toolbarap bar_record").contains("[epbs_mc_scheme_record_rep] opened epbs_mc_scheme_record_rep as MainNewTabPage"));
    }

    private static FormShowParameter last() {
        // The newest view is the last one in the session list, so this must be called right after
        // the command that opened the view.
        return Session.views().get(Session.views().size() - 1).getFormShowParameter();
    }
}
