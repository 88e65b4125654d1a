/*
 * Opens the tenant licence list for app epbs. The licence check refuses the first open, and the
 * following enter reaches the list behind it, which shows two tenants.
 */
package kd.epm.epbs.formplugin.erp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The tenants' licences: refused by the licence check, listed behind it.
 */
class EpbsCtsyTenantLicensePluginTest extends ErpTry {
    @Test
    void theListIsRefusedByTheLicenceAndListsTheTenantsBehindIt() {
        assertEquals("[epbs_ctsy_tenantlicense] open refused: 应用“epbs”未获得许可，无法打开“epbs_ctsy_tenantlicense”。",
                run("open bos_list billFormId=epbs_ctsy_tenantlicense parentFormId=epbs_apphome appId=epbs"));
        assertTrue(run("enter").contains("list billlistap [number, name]: 2 rows\n  {id=881, number=T01, name=子公司甲}"));
    }
}
