/*
 * Tests the audit and trace reports over stored dimension and olap log rows of model 10. Each test
 * picks a model, business model and start date, then queries and compares the report rows. The
 * helpers open a trace report as another app would, handing members and a start time through the
 * refused show parameter, so the first enter queries at once. Checks cover default start dates,
 * filters, refused models and times, changed dimensions, and the confirm asked for many member
 * combinations.
 */
package kd.epm.epbs.formplugin.log.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Session;
import host.Store;
import kd.bos.form.FormShowParameter;
import kd.epm.epbs.HostTry;

/**
 * The audit and trace logs of multidimensional data over stored log rows of model 10 (the EMR app's dimension
 * panel is the smallest panel of the tests).
 */
class OlapLogReportTest extends HostTry {
    private static final String AUDIT = "open epbs_olaplog_audit parentFormId=epbs_apphome appId=epbs";
    private static final String TRACE = "open epbs_olaplog_trace parentFormId=epbs_apphome appId=epbs";

    @BeforeEach
    void data() {
        run("data dimensions.json", "data olap-logs.json");
    }

    /** Opens a log as another app does, its members given as a map (behind the open checks). */
    private String openWith(String formId, Map<String, Object> members) {
        // The open is refused first, which lets the next two lines add custom parameters before
        // enter shows the form.
        run("open " + formId + " appId=epbs KEY_MODEL_ID=10L KEY_DATASET_ID=501L");
        Session.lastRefused().setCustomParam("custom_member", members);
        Session.lastRefused().setCustomParam("start_time", "2024-05-01 00:00:00");
        return run("enter");
    }

    /**
     * Builds the members of four dimensions in insertion order; ENT and CUR take comma-separated
     * numbers, so "CNY,USD" gives two currency members, while ACC and PER are fixed to 1001 and
     * M01.
     */
    private static Map<String, Object> members(String ent, String cur) {
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("ENT", List.of(ent.split(",")));
        members.put("ACC", List.of("1001"));
        members.put("PER", List.of("M01"));
        members.put("CUR", List.of(cur.split(",")));
        return members;
    }

    @Test
    void auditLogShowsTheModelsRecordsSinceTheStartWithTheirMembers() {
        run(AUDIT);
        // The audit start date defaults to midnight today in the system zone.
        assertEquals(Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()), runner.current().getModel().getValue("startdatetime"));
        run("set model 10", "set bizmodel 501", "set startdatetime 2024-05-01");
        String rows = run("query");
        // Newest first, EV2 of 2024-05-02 comes before EV1, and each member column shows a number
        // and a name.
        assertTrue(rows.contains("report reportlistap: 2 rows, columns eventid, opuser, ipfield, transaction, optime, amount, ent, acc, per, cur\n"
                + "  eventid=EV2, opuser=张三, ipfield=10.0.0.2, transaction=数据导入(数据录入), optime=2024-05-02 10:00:00, amount=200, ent=E0101 上海, acc=1001 现金, per=M01 一月, cur=USD 美元\n"
                + "  eventid=EV1, opuser=管理员, ipfield=10.0.0.1, transaction=数据录入, optime=2024-05-01 09:00:00, amount=100, ent=E02 华南, acc=1001 现金, per=M01 一月, cur=CNY 人民币"), rows);
        run("set transactiontype 601", "set users 1");
        // Transaction type 601 together with user 1 leaves one of the two rows.
        assertTrue(run("query").contains("1 rows"));
    }

    @Test
    void auditLogRefusesAModelWithoutAuditAndBadTimes() {
        run(AUDIT, "set model 10", "set bizmodel 501", "set startdatetime 2024-05-02", "set enddatetime 2024-05-01");
        assertTrue(run("query").contains("tip: 开始时间不能大于结束时间。"));
        assertTrue(run("set model 11").contains("tip: 体系“预算体系”参数EPM001未开启，请开启后再查询。"));
        // The refused model is cleared from the field.
        assertNull(runner.current().getModel().getValue("model"));
        assertTrue(run("f7 transactiontype").contains("tip: 请先选择体系。"));
    }

    @Test
    void aDimensionAddedAfterThePanelWasBuiltRefusesTheQuery() {
        run(AUDIT, "set model 10", "set bizmodel 501");
        Store.get().insert("epbs_dimension", JSON.parseObject("{\"id\": 105, \"model\": 10, \"number\": \"PRD\", \"name\": \"产品\", \"dtypeid\": 5, \"dseq\": 5}"));
        // Dimension 105, added after the panel was built, makes the query refuse until the page is
        // built again.
        assertTrue(run("query").contains("tip: “产品”维度存在变更，需重新初始化页面。"));
    }

    @Test
    void traceLogNeedsEveryDimensionAndAConfirmForManyMemberCombinations() {
        run(TRACE);
        // The trace start date defaults to midnight three days before today.
        assertEquals(Date.from(LocalDate.now().minusDays(3).atStartOfDay(ZoneId.systemDefault()).toInstant()), runner.current().getModel().getValue("startdatetime"));
        run("set model 10", "set bizmodel 501", "set startdatetime 2024-05-01");
        // Without members of every dimension, the query is refused.
        assertTrue(run("query").contains("tip: 请选择完整维度。"));
        // the panel opened again for the business model shows the members the report holds
        run("set dimsvalue {\"ENT\":[\"E02\",\"E0101\"],\"ACC\":[\"1001\"],\"PER\":[\"M01\"],\"CUR\":[\"CNY\",\"USD\"]}",
                "set bizmodel null", "set bizmodel 501");
        // The chosen range of two entities and two currencies draws the confirm before the query
        // runs.
        assertTrue(run("query").contains("confirm (OKCancel): 选择成员范围较大，预计耗时较长，是否确定执行该操作？"));
        String rows = run("confirm ok");
        assertTrue(rows.contains("report reportlistap: 2 rows, columns transaction, opuser, optargetinfo, optime, amount, ent, acc, per, cur, traceid*, transactionid*\n"
                + "  transaction=数据导入, opuser=张三, optargetinfo=单元格:C2, optime=2024-05-02 10:00:00, amount=200, ent=E0101 上海, acc=1001 现金, per=M01 一月, cur=USD 美元, traceid=1000, transactionid=TX2\n"
                + "  transaction=数据录入, opuser=管理员, optargetinfo=单元格:C1, optime=2024-05-01 09:00:00, amount=100, ent=E02 华南, acc=1001 现金, per=M01 一月, cur=CNY 人民币, traceid=ff, transactionid=TX1"), rows);
    }

    @Test
    void traceMessageOpensFromATraceLinkWithTheCellsValue() {
        openWith("epbs_olaplog_trace", members("E02", "CNY,USD"));
        // Row 0 is the TX1 row, whose trace id ff carries the link.
        assertTrue(run("link reportlistap traceid 0").contains("opened emr_olap_log_msg as Modal"));
        FormShowParameter p = Session.views().get(Session.views().size() - 1).getFormShowParameter();
        // The message dialog gets the trace id, the value M01 as cubeNumber, the model, the
        // business model and a trace-number caption.
        assertEquals("ff M01 10 501 跟踪号", p.getCustomParam("traceid") + " " + p.getCustomParam("cubeNumber") + " " + p.getCustomParam("KEY_MODEL_ID")
                + " " + p.getCustomParam("bizmodel") + " " + p.getCaption());
    }

    @Test
    void logOpenedWithAModelAndMembersQueriesThemAtOnce() {
        String opened = openWith("epbs_olaplog_trace", members("E02", "CNY,USD"));
        // Opening with members collapses the filter panel and fires the default query callback, so
        // the report already holds the one matching row.
        assertTrue(opened.contains("collapse reportfilterap") && opened.contains("client callback default_set_query")
                && opened.contains("report reportlistap: 1 rows") && opened.contains("transactionid=TX1"), opened);
        // Business model 501, passed as KEY_DATASET_ID, is set on the form.
        assertEquals("501", String.valueOf(runner.current().getModel().getDataEntity().getLong("bizmodel")));
    }
}
