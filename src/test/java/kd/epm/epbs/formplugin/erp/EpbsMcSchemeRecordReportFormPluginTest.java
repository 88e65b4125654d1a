/*
 * Runs the record report for model 10 from a start time. It checks the rows and their columns, and
 * the strategy, target and time filters. The filters add up: strategy 852 alone leaves one row,
 * and once the strategy is cleared, target 802_15 leaves none.
 */
package kd.epm.epbs.formplugin.erp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The records of model 10's distributions: the dimensions of batch 5001 (May 2024) and 5000 (April), one not
 * carried out.
 */
class EpbsMcSchemeRecordReportFormPluginTest extends ErpTry {
    @Test
    void recordsSinceTheStartShowTheNamesOfWhatWasDistributed() {
        run("data dimensions.json", "open epbs_mc_scheme_record_rep parentFormId=epbs_apphome appId=epbs", "set model 10", "set starttime 2024-05-01");
        String rows = run("query");
        // Columns pair ids with numbers, such as tenant 801/T01, and dimension number ENT appears
        // together with its name.
        assertTrue(rows.contains("2 rows, columns createtime, tenant, srcmodel, srcbizmodel, tarmodel, tarbizmodel, strategy, optype, biznumber, bizname, "
                + "opstatus\n") && rows.contains(" tenant=801/T01, srcmodel=10/M01, srcbizmodel=经营域, tarmodel=子公司体系, "
                + "tarbizmodel=子公司经营域, strategy=851/dim, optype=1, biznumber=ENT, bizname=组织, opstatus=1\n"), rows);
        assertTrue(run("set f_strategy 852", "query").contains("1 rows"));
        run("set f_strategy null", "set f_tar_ids 802_15");
        assertTrue(run("query").contains("0 rows"));
        // An end time earlier than the start time is refused with a tip, and the query is not run.
        assertEquals("[epbs_mc_scheme_record_rep] tip: 开始时间不能大于结束时间。\n[epbs_mc_scheme_record_rep] query refused",
                run("set endtime 2024-04-01", "query"));
    }
}
