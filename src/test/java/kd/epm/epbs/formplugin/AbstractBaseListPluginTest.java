/*
 * Checks the licence check, and how the model chosen on a bos_list page is remembered for each
 * user and app.
 */
package kd.epm.epbs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.HostTry;

class AbstractBaseListPluginTest extends HostTry {
    @Test
    void listOpenedFromTheStartIsRefusedByTheLicence() {
        // Even a list opened from the app home is refused when the app has no licence.
        assertEquals("[epbs_ctsy_tenantlicense] open refused: 应用“epbs”未获得许可，无法打开“epbs_ctsy_tenantlicense”。",
                run("open bos_list billFormId=epbs_ctsy_tenantlicense appId=epbs parentFormId=epbs_apphome"));
    }

    @Test
    void modelChosenOnAListIsRememberedForTheUser() {
        // "enter" opens the list without that refusal, and "set model 11" picks the model that
        // gets stored for user 1.
        run("enter bos_list billFormId=epbs_ctsy_tenantlicense appId=epbs", "set model 11");
        // A later entry by the same user brings model 11 back, shown as id/number.
        assertTrue(run("enter bos_list billFormId=epbs_ctsy_tenantlicense appId=epbs", "show").contains("model = 11/M02"));
        // another user remembers nothing
        assertTrue(run("user 2", "enter bos_list billFormId=epbs_ctsy_tenantlicense appId=epbs", "show").contains("model = null"));
    }

    @Test
    void rememberedModelTheUserNoLongerAdministersIsForgotten() {
        run("enter bos_list billFormId=epbs_ctsy_tenantlicense appId=epbs", "set model 11");
        // model 11 is administered for eb only, so a cm page may not offer it
        assertTrue(run("enter bos_list billFormId=epbs_ctsy_tenantlicense appId=cm", "show").contains("model = null"));
    }
}
