/*
 * Checks the business-type page epbs_auth_bizset opened as a new record. The authorization kinds
 * offered in the type combo depend on the chosen biztype. A new business set with several kinds
 * ticked is saved and then offered when a tab is added on the authorization-set page.
 */
package kd.epm.epbs.formplugin.permission.data.authset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

class AuthBizTypeAddPluginTest extends HostTry {
    @Test
    void theBusinessTypeOffersItsKindsOfAuthorizationAndADimensionSetIsNamedForIt() {
        run("data auth-sets.json");
        String opened = run("open epbs_auth_bizset appId=epbs parentFormId=epbs_auth_bizset status=ADDNEW");
        // With the opening biztype, kind 2 is hidden.
        assertTrue(opened.contains("combo type items [1=维度授权, 2=业务授权 (hidden), 3=管理权授权, 4=引用模型授权]"), opened);
        // After switching to 1 and back to 0, kind 4 is hidden instead, and number and name are
        // filled with the dimension set's values.
        String changed = run("set biztype 1", "set biztype 0", "show");
        assertTrue(changed.contains("combo type items [1=维度授权, 2=业务授权, 3=管理权授权, 4=引用模型授权 (hidden)]")
                && changed.contains("number = dim\n  name = 维度\n"), changed);
    }

    @Test
    void aNewBusinessSetOfSeveralKindsIsStoredAsThePresetsAreAndOffered() {
        run("data auth-sets.json", "open epbs_auth_bizset appId=epbs parentFormId=epbs_auth_bizset status=ADDNEW", "set biztype 1", "set number contract",
                "set name 合同", "set appnum emr", "set entitynumber emr_contract", "set type 2,3", "item toolbarap bar_save");
        // The ticked kinds 2 and 3 are stored comma-wrapped as ,2,3, matching the form of the
        // preset records.
        assertEquals(",2,3,", QueryServiceHelper.queryOne("epbs_auth_bizset", "type", new QFilter("number", "=", "contract").toArray()).getString("type"));
        // The new contract set is listed first in the tab picker for kind 2, ahead of report and
        // plan.
        assertTrue(run("open epbs_authset authtype=2 fromSource=1 parentFormId=epbs_auth_bizset appId=epbs", "child click adddimtab")
                .endsWith("combo combofield items [contract=合同, report=报表, plan=计划]"));
    }
}
