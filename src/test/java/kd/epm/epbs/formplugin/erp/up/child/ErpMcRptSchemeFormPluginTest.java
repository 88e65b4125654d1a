/*
 * Builds report-up schemes of model 14 and reads the four target fields the form fills. A model
 * alone leaves them empty, while choosing business model 512 fills them from the group's model 10
 * and business model 511. A second test checks that the model F7 lists only model 14, and that the
 * panels lock for enabled, used scheme 1001 but not for 1002.
 */
package kd.epm.epbs.formplugin.erp.up.child;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.formplugin.erp.up.UpTry;

/**
 * A report-up scheme of model 14, whose business model 512 got the group's notice from model 10 (business model 511).
 */
class ErpMcRptSchemeFormPluginTest extends UpTry {
    private static final String FORM = "open epbs_mc_rptscheme parentFormId=epbs_mc_rptscheme appId=epbs";

    /**
     * Joins the target model id, name, business model id and name with single spaces, so empty
     * names leave double spaces as in "0  0 ".
     */
    private String targets() {
        StringBuilder sb = new StringBuilder();
        for (String field : new String[]{"tarmodel", "tarmodelname", "tarbizmodel", "tarbizmodelname"}) {
            sb.append(sb.length() == 0 ? "" : " ").append(runner.current().getModel().getValue(field));
        }
        return sb.toString();
    }

    @Test
    void theBusinessModelNoticedGivesTheGroupsTargetAsTheGroupNamesIt() {
        run(FORM, "set model 14");
        // no notice for the model alone
        assertEquals("0  0 ", targets());
        assertTrue(run("f7 bizmodel").contains("[emr_businessdomain] list billlistap [number, name]: 1 rows\n  {id=512, number=BD02"));
        run("close", "set bizmodel 512");
        // the group's own name, not the one the notice kept
        assertEquals("10 集团体系 511 经营领域", targets());
        // Saving without a number is refused until one is set.
        assertEquals("[epbs_mc_rptscheme] tip: 请填写“编码”。", run("op save"));
        assertTrue(run("set number RS05", "op save").contains("operation save done"));
    }

    @Test
    void onlyNoticedModelsAreOfferedAndAnEnabledSchemeInUseIsLocked() {
        run(FORM, "f7 model");
        assertTrue(run("enter").contains("[epbs_model] list billlistap [number, name, appnums]: 1 rows\n  {id=14, number=M04"));
        assertTrue(run(FORM + " pkId=1001").contains("disable [flexpanelap, upflexpanelap]"));
        assertTrue(run(FORM + " pkId=1002").contains("enable [flexpanelap, upflexpanelap]"));
    }
}
