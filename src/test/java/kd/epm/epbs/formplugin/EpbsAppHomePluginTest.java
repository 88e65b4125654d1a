/*
 * Opens the app home form for app epbs and checks that its navigation output lists the menu entry
 * m1, which opens epbs_model.
 */
package kd.epm.epbs.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.HostTry;

class EpbsAppHomePluginTest extends HostTry {
    @Test
    void homePageRendersTheAppsMenus() {
        assertTrue(run("open epbs_apphome appId=epbs").contains("navigation: [{\"id\":\"m1\",\"name\":\"体系管理\",\"formId\":\"epbs_model\"}"));
    }
}
