/*
 * Opens the group's receive list before each test, with the snapshot log form as a parameter. The
 * tests confirm a waiting receive, retry only a receive in error and only one at a time, and
 * cancel a waiting one or finish a partly received one after a confirm. They also open a failed
 * receive's error or a log from the counts, and filter on the receive time.
 */
package kd.epm.epbs.formplugin.erp.up.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Session;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.formplugin.erp.up.UpTry;

/**
 * The group's receives of reported data (1301 waiting, 1302 in error, 1303 partly received).
 */
class ErpMcRecSchemeListPluginTest extends UpTry {
    private static final String LIST = "open bos_list billFormId=epbs_mc_recscheme parentFormId=epbs_apphome appId=epbs logFormId=emr_mc_rptsnapshot";

    @BeforeEach
    void list() {
        // This only opens the list; each test enters it itself, so the filter test can first
        // change the refused list parameter.
        run(LIST);
    }

    @Test
    void aReceiveOpensAndIsReceivedWhenConfirmed() {
        run("enter", "select billlistap 0");
        // The receive form opens as a dialog keyed by page, form and receive 1301.
        assertTrue(run("item toolbarap bar_rec").contains("opened epbs_mc_recscheme as Modal (page1&epbs_mc_recscheme&1301)"));
        String received = run("child click btnok");
        assertTrue(received.contains("success: 接收完成，共1条记录。"), received);
        // Status 4 is left by a completed receive, here as after a retry or a finish.
        assertEquals("4", status("epbs_mc_recscheme", 1301));
        // a received one can be seen, not received again
        assertTrue(run("link billlistap number 0").contains("disable [btnok]"));
    }

    @Test
    void onlyAReceiveInErrorIsRetriedAndOneAtATime() {
        run("enter", "select billlistap 0,1");
        assertEquals("[epbs_mc_recscheme] tip: 该操作不支持多选。", run("item toolbarap bar_retry"));
        assertEquals("[epbs_mc_recscheme] tip: 仅支持接收异常的记录。", run("select billlistap 0", "item toolbarap bar_retry"));
        assertTrue(run("select billlistap 1", "item toolbarap bar_retry").contains("success: 接收完成，共1条记录。"));
        assertEquals("4", status("epbs_mc_recscheme", 1302));
    }

    @Test
    void aWaitingReceiveIsCancelledAndAPartOneFinishedAfterAConfirm() {
        run("enter", "select billlistap 2");
        // A partly received row can't be cancelled, only finished.
        assertEquals("[epbs_mc_recscheme] tip: 仅支持待接收，接收异常的记录。", run("item toolbarap bar_cancel"));
        run("item toolbarap bar_finish", "confirm yes");
        assertEquals("4", status("epbs_mc_recscheme", 1303));
        // Declining the confirm changes nothing, whereas the yes below sets status 5 and stores
        // the cancel note in info.
        run("select billlistap 0", "item toolbarap bar_cancel", "confirm no");
        assertEquals("1", status("epbs_mc_recscheme", 1301));
        assertTrue(run("item toolbarap bar_cancel", "confirm yes").contains("success: 取消接收成功。"));
        assertEquals("主集团取消接收。", row("epbs_mc_recscheme", 1301, "status,info").getString("info"));
        assertEquals("5", status("epbs_mc_recscheme", 1301));
    }

    @Test
    void countsShowTheErrorOfAFailedReceiveOrOpenItsLog() {
        run("enter");
        // The total-count link of receive 1302, which is in error, shows its error message instead
        // of a log.
        assertEquals("[epbs_mc_recscheme] message: 科目“1001”不存在。", run("link billlistap totalcount 1"));
        assertTrue(run("link billlistap failcount 2").contains("[emr_mc_rptsnapshot] opened list bos_list as MainNewTabPage (page1&1303)"));
        // The log list gets the receive id as its batch id.
        assertEquals((Object) 1303L, Session.views().get(1).getFormShowParameter().getCustomParam("batchId"));
        // the receive's executions, and the log of one
        run("open bos_list billFormId=epbs_mc_rec_execrecord parentFormId=epbs_apphome appId=epbs schemeId=1303L logFormId=emr_mc_rptsnapshot");
        assertTrue(run("enter").contains("1 rows\n  {id=1401, scheme=1303"));
        assertTrue(run("select billlistap 0", "item toolbarap bar_log").contains("[emr_mc_rptsnapshot] opened list bos_list"));
    }

    @Test
    void aFilterOnTheReceiveTimeKeepsHandledReceivesByTheirChangeTime() {
        // Midnight of 1 April 2024 in the system zone.
        Date from = Date.from(LocalDate.of(2024, 4, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        ((ListShowParameter) Session.lastRefused()).getListFilterParameter().setFilter(new QFilter("rectime", ">=", from));
        String rows = run("enter");
        // Receive 1301 is left out, while 1302 and 1303 are kept.
        assertTrue(rows.contains(": 2 rows\n  {id=1302") && rows.contains("\n  {id=1303"), rows);
    }
}
