/*
 * Checks the left tree of epbs_authset with authtype 2. The tree lists the models under a root and
 * the indicator app with its scenario node, and it focuses the first model and opens that app's
 * embedded page. Switching nodes while the embedded page has unsaved changes asks Yes/No/Cancel.
 * Cancel keeps the focus and the change, which a later btnok saves; No drops the change and loads
 * the other app's page. emrSets reads the authbiz ids of the emr kind-2 sets of model 0, ordered
 * by authbiz.
 */
package kd.epm.epbs.formplugin.permission.data.authset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

class AuthSetLeftTreePluginTest extends HostTry {
    @Test
    void modelsAndTheIndicatorAppAreListedAndAChangedSetIsKeptUntilSaved() {
        String opened = run("data dimensions.json", "data auth-sets.json",
                "open epbs_authset authtype=2 fromSource=1 parentFormId=epbs_auth_bizset appId=epbs");
        assertTrue(opened.contains("  0 体系\n    model 体系\n      10 集团体系\n      11 预算体系\n    2002574111513845494 指标库\n      7001 年度考核\n"
                + "[epbs_authset] tree treeviewap focus 10 集团体系\n[emr_authset_inh] opened emr_authset_inh as InContainer"), opened);
        run("child click adddimtab", "child set combofield plan", "child click btnok");
        // Adding the plan tab marks the page changed, so clicking the app node prompts before
        // switching.
        assertTrue(run("tree treeviewap click 2002574111513845494").startsWith("[epbs_authset] confirm (YesNoCancel): 体系“集团体系”的数据有更改"));
        // Cancel keeps the focus on model 10.
        assertEquals("[epbs_authset] tree treeviewap focus 10 集团体系", run("confirm cancel"));
        assertEquals("[epbs_authset] return data: {\"success\":true}\n[epbs_authset] closed", run("click btnok"));
        // Set 13, added by the plan tab, was kept through the cancel and saved by btnok.
        assertEquals("12 13", emrSets());
    }

    @Test
    void aChangeNotSavedOnSwitchingIsDropped() {
        run("data dimensions.json", "data auth-sets.json", "open epbs_authset authtype=2 fromSource=1 parentFormId=epbs_auth_bizset appId=epbs",
                "child click adddimtab", "child set combofield plan", "child click btnok", "tree treeviewap click 2002574111513845494");
        // No closes the emr page without saving and opens the epml page.
        assertTrue(run("confirm no").startsWith("[emr_authset_inh] closed\n[epml_authset_inh] opened"));
        run("click btnok");
        // Only the loaded set 12 remains.
        assertEquals("12", emrSets());
    }

    private static String emrSets() {
        return QueryServiceHelper.query("epbs_auth_set", "authbiz", new QFilter("model", "=", 0L).and("appnum", "=", "emr")
                .and("authtype", "=", "2").toArray(), "authbiz").stream().map(r -> r.getString("authbiz")).collect(Collectors.joining(" "));
    }
}
