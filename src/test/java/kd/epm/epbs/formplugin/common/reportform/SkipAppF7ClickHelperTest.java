/*
 * Checks the round trip of the cross-app member picker. The caller's button opens the picker page
 * embedded, and that page opens the member list as a modal. The picked row goes back to the
 * caller's receiveMessage, which writes the operation key and the JSON data into the picked field.
 */
package kd.epm.epbs.formplugin.common.reportform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.HostTry;

/** The cross-app member picker (the smallest picker page): members picked come back to the caller under its key. */
class SkipAppF7ClickHelperTest extends HostTry {
    @Test
    void pickedMembersComeBackToTheCallerAndAnOpenPickerPageIsReused() {
        run("data dimensions.json", "open test_skipappcaller parentFormId=epbs_apphome appId=epbs");
        String first = run("click btnf7");
        assertTrue(first.contains("opened bcm_click_f7form as InContainer") && first.contains("opened list epbs_memberlistf7 as Modal"), first);
        run("child row billlistap 3", "child click btnok");
        assertEquals("ent_pick {\"key_number\":\"epbs_entitymembertree\",\"sourcetype_KEY\":\"0\",\"key_values\":"
                + "[{\"number\":\"E02\",\"viewid\":202,\"name\":\"华南\",\"id\":303,\"type\":\"1\"}]}", runner.current().getModel().getValue("picked"));
        // The picker page from the first click is still open, so the second click opens only a new
        // member list and no second picker page.
        String again = run("click btnf7");
        assertTrue(again.contains("opened list epbs_memberlistf7") && !again.contains("opened bcm_click_f7form"), again);
    }
}
