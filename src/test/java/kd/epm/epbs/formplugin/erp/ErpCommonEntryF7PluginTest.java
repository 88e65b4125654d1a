/*
 * Opens scheme 901 before each test and picks target values for entry rows from another tenant's
 * records. Row 0's tenant answers, so its business models are listed, and the picked one fills the
 * row's id, number and name. Row 1's tenant has no API address, so the list opens empty with a
 * tip, and confirming without a row is refused.
 */
package kd.epm.epbs.formplugin.erp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The list of another tenant's records a target of scheme 901 is picked from.
 */
class ErpCommonEntryF7PluginTest extends ErpTry {
    @BeforeEach
    void scheme() {
        run("open epbs_mc_disscheme pkId=901 status=EDIT parentFormId=epbs_apphome appId=epbs", "enter");
    }

    @Test
    void theTenantsRecordsAreListedAndThePickedOneReturned() {
        String opened = run("select entryentity 0", "click tarbizmodelnum");
        assertTrue(opened.contains("[epbs_erp_list] opened epbs_erp_list as Modal") && opened.contains("grid entryentity: 2 rows\n"
                + "  {id=702, seq=1, number=BD02, name=子公司经营域}\n  {id=703, seq=2, number=BD03, name=子公司投资域}"), opened);
        // Row 1 of the grid is picked, so the entry row gets 703 rather than the first listed
        // model.
        run("child select entryentity 1", "child click btnok");
        assertEquals("703 BD03 子公司投资域", runner.current().getModel().getValue("tarbizmodel", 0) + " "
                + runner.current().getModel().getValue("tarbizmodelnum", 0) + " " + runner.current().getModel().getValue("tarbizmodelname", 0));
    }

    @Test
    void aTenantThatDoesNotAnswerGivesAnEmptyList() {
        // Row 1's tenant is reached through the epbs_commondbexecute API, and no address exists
        // for it.
        String opened = run("select entryentity 1", "click tarmodelnum");
        assertTrue(opened.endsWith("[epbs_erp_list] tip: no address for api epbs_commondbexecute"), opened);
        assertEquals("[epbs_erp_list] tip: 请选择一条数据", run("child click btnok"));
    }
}
