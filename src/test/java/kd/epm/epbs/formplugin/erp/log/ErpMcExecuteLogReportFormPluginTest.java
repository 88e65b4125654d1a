/*
 * Seeds two execution-log rows for scheme 901 dated today, then opens the scheme form and asks
 * each target row for its log. The second target has none, and the first opens the log report,
 * whose date, start-date and status filters change the row count. A second test stores a default
 * filter naming scheme 903 of a model the user has no right to, and checks that opening the report
 * clears the scheme with a tip.
 */
package kd.epm.epbs.formplugin.erp.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Store;
import kd.epm.epbs.formplugin.erp.ErpTry;

/**
 * The execution log T01 keeps of scheme 901 (two rows of today, one of 2024), read from the scheme's target.
 */
class ErpMcExecuteLogReportFormPluginTest extends ErpTry {
    @Test
    void theLogOfAReceivedTargetIsReadAtItsTenant() {
        // Each JSON fragment lacks its closing brace; the next line appends the shared scheme,
        // target and today's date and then closes it.
        for (String row : new String[]{"{\"strategynum\": \"dim\", \"bizname\": \"组织\", \"status\": \"1\"", "{\"strategynum\": \"member\", \"bizname\": \"科目\", \"status\": \"2\", \"msg\": \"成员已存在\""}) {
            Store.get().insert("epbs_mc_execdetaillog", JSON.parseObject(row + ", \"schemeid\": 901, \"tarmodel\": 14, \"tarmodelname\": \"子公司体系\", \"tarbizmodel\": 702, "
                    + "\"opdate\": \"" + LocalDate.now() + " 00:00:01\"}"));
        }
        run("open epbs_mc_disscheme pkId=901 status=EDIT parentFormId=epbs_apphome appId=epbs", "enter", "select entryentity 1");
        assertEquals("[epbs_mc_disscheme] tip: 当前目标记录还无执行日志。", run("item toolbarap showtarlog"));
        String log = run("select entryentity 0", "item toolbarap showtarlog");
        assertTrue(log.contains("[epbs_mc_execlog_rpt] opened epbs_mc_execlog_rpt as MainNewTabPage") && log.contains("report reportlistap: 2 rows"), log);
        // Setting execution date option 3 and a start date in 2024 lets the older stored row in,
        // so the count rises from 2 to 3.
        run("child set executedate 3", "child set sdate 2024-01-01");
        assertTrue(run("child query").contains("3 rows"));
        // Status 2 keeps only the failed member row, whose unset names show as empty.
        assertTrue(run("child set executestatus 2", "child query").contains("1 rows, columns strategynum, strategyname, tarmodelname, tarbizmodelname, "
                + "bizname, opdate, status, msg\n  strategynum=member, strategyname=, tarmodelname=子公司体系, tarbizmodelname=, bizname=科目"));
        // With the scheme cleared, the receive button refuses with the empty-scheme tip.
        assertEquals("[epbs_mc_execlog_rpt] tip: 分发方案不能为空。", run("child set scheme null", "child click receive_tar"));
    }

    @Test
    void aDefaultFilterOfAnotherModelsSchemeIsCleared() {
        Store.get().insert("epbs_model", JSON.parseObject("{\"id\": 13, \"number\": \"M03\", \"name\": \"无权体系\", \"srcappnum\": \"emr\"}"));
        Store.get().insert("bos_filterscheme", JSON.parseObject("{\"formid\": \"epbs_mc_execlog_rpt\", \"user\": 1, \"name\": \"默认\", "
                + "\"isdefault\": true, \"data\": \"{\\\"scheme\\\":903}\"}"));
        assertTrue(run("open epbs_mc_execlog_rpt parentFormId=epbs_apphome appId=epbs").endsWith("tip: 无体系“无权体系”的权限。"));
        assertNull(runner.current().getModel().getValue("scheme"));
    }
}
