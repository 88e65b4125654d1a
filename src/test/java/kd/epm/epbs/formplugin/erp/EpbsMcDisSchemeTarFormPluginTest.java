/*
 * Opens the target picker from the record report for model 10 and checks its grid and what it
 * returns. The first click is refused, and the following enter opens the picker. Confirming rows 0
 * and 1 writes their names into f_tar, joined by underscores within a row and semicolons between
 * rows. The matching tenant, model and business model ids go into f_tar_ids.
 */
package kd.epm.epbs.formplugin.erp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The targets of model 10's schemes picked for the record report.
 */
class EpbsMcDisSchemeTarFormPluginTest extends ErpTry {
    @Test
    void theSchemesTargetsArePickedAsNamesAndIds() {
        run("open epbs_mc_scheme_record_rep parentFormId=epbs_apphome appId=epbs", "set model 10");
        assertTrue(run("click f_tar").contains("[epbs_mc_sc_tar] open refused"));
        String opened = run("enter");
        assertTrue(opened.contains("[epbs_mc_sc_tar] opened epbs_mc_sc_tar as Modal") && opened.contains("grid entryentity: 2 rows\n"
                + "  {id=0, seq=1, tenant_id=801, tenantName=子公司甲, tarModel=14, tarModelNum=M04, tarModelName=子公司体系, tarBizModel=702, "
                + "tarBizModelNum=BD02, tarBizModelName=子公司经营域, remark=}"), opened);
        run("select entryentity 0,1", "click btnok");
        // Row 1 has no business model, so its name and its ids stop at the model: 802_15.
        assertEquals("子公司甲_子公司体系_子公司经营域;子公司乙_子公司二体系 801_14_702;802_15",
                runner.current().getModel().getValue("f_tar") + " " + runner.current().getModel().getValue("f_tar_ids"));
    }
}
