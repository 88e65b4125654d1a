package kd.epm.epbs.formplugin.erp.up.child;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Session;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.formplugin.erp.up.UpTry;

/**
 * The executions of scheme 1001: 1101 waiting for the group (its receive 1301 waiting), 1102 failed to take
 * the data, 1103 snapshot taken (the integration ended well), 1104 the group not told (its receive 1302 in
 * error), 1105 new.
 */
class ErpMcRptSchemeExecRecordListPluginTest extends UpTry {
    private static final String EXEC = "epbs_mc_rpt_execrecord";

    @BeforeEach
    void list() {
        run("open bos_list billFormId=epbs_mc_rpt_execrecord parentFormId=epbs_mc_rptscheme appId=epbs schemeId=1001L logFormId=emr_mc_rptsnapshot");
    }

    @Test
    void theSchemesExecutionsShowTheirStateAndAreFilteredByIt() {
        String rows = run("enter");
        assertTrue(rows.contains("{id=1101, scheme=1001, totalcount=10, failcount=0, createtime=Wed May 01 09:00:00 UTC 2024, status=3} [batchid: 1101] [showstatus: 待接收]"), rows);
        assertTrue(rows.contains("status=6} [batchid: 1102] [showstatus: 上报失败]") && rows.contains("status=1} [batchid: 1103] [showstatus: 上报中]"), rows);
        run("open bos_list billFormId=epbs_mc_rpt_execrecord parentFormId=epbs_mc_rptscheme appId=epbs schemeId=1001L");
        ((ListShowParameter) Session.lastRefused()).getListFilterParameter().setFilter(new QFilter("showstatus", "in", List.of("3")));
        rows = run("enter");
        assertTrue(rows.contains(": 2 rows\n  {id=1102") && rows.contains("\n  {id=1104"), rows);
    }

    @Test
    void aFailedExecutionIsRetriedAndAWaitingOneCancelledAtTheGroupToo() {
        run("enter");
        assertTrue(run("select billlistap 1", "item toolbarap bar_retry").contains("success: 执行上报成功。"));
        assertEquals("3", status(EXEC, 1102));
        run("select billlistap 0", "item toolbarap bar_cancel", "confirm yes");
        assertEquals("C 5", status(EXEC, 1101) + " " + status("epbs_mc_recscheme", 1301));
        assertEquals("[epbs_mc_rpt_execrecord] tip: 仅支持上报中，或者待接收的记录。", run("item toolbarap bar_cancel"));
    }

    @Test
    void anExecutionsStateIsSyncedWithTheIntegrationAndTheGroup() {
        run("enter");
        // the integration ended well: the group is told, with no tip
        assertEquals(-1, run("link billlistap batchid 2").indexOf("tip:"));
        assertEquals("3", status(EXEC, 1103));
        // the group's receive in error: the group was told after all
        assertTrue(run("link billlistap batchid 3").contains("tip: 方案“子公司上报”状态同步检查成功。"));
        assertEquals("3", status(EXEC, 1104));
        // the group has no receive of a new one
        run("link billlistap batchid 4");
        assertEquals("4", status(EXEC, 1105));
        // the group still waits; then it has received
        run("link billlistap batchid 0");
        assertEquals("3", status(EXEC, 1101));
        host.Store.get().execute("UPDATE t_epbs_mc_recscheme SET fstatus = '4' WHERE fid = 1301", List.of());
        run("link billlistap batchid 0");
        assertEquals("8", status(EXEC, 1101));
    }

    @Test
    void countsShowWhyAnExecutionFailedOrOpenItsLog() {
        run("enter");
        assertTrue(run("link billlistap totalcount 1").contains("[isc_data_copy_exec_log] opened isc_data_copy_exec_log as Modal"));
        assertEquals(1201L, Session.views().get(1).getModel().getDataEntity().getLong("id"));
        run("close");
        assertEquals("[epbs_mc_rpt_execrecord] message: 集团未响应。", run("link billlistap failcount 3"));
        assertTrue(run("link billlistap totalcount 0").contains("[emr_mc_rptsnapshot] opened list bos_list as MainNewTabPage (page1&1101)"));
        // the log closed refreshes the executions
        assertTrue(run("close").contains("[epbs_mc_rpt_execrecord] list billlistap"));
        assertTrue(run("select billlistap 4", "item toolbarap bar_log").contains("(page1&1105)"));
    }
}
