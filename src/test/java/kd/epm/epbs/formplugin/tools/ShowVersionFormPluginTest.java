/*
 * Checks that epbs_showversion requires both app and jar, shows the version of a jar found in the
 * app, and reports a missing jar or an unknown app by tip.
 */
package kd.epm.epbs.formplugin.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.HostTry;

class ShowVersionFormPluginTest extends HostTry {
    @Test
    void showsTheVersionOfAJarTheAppRunsOn() {
        run("open epbs_showversion appId=epbs parentFormId=epbs_apphome");
        assertEquals("[epbs_showversion] tip: 请填写“应用”、“jar包”。", run("item toolbarap bar_ok"));
        assertTrue(run("set appnum epbs", "set jarkey poi-ooxml", "item toolbarap bar_ok", "show").contains("version = 5.5.1"));
        assertEquals("[epbs_showversion] tip: 应用“epbs”中没有“nojar”的jar包。", run("set jarkey nojar", "item toolbarap bar_ok"));
        assertEquals("[epbs_showversion] tip: 应用不存在。", run("set appnum zz", "item toolbarap bar_ok"));
    }
}
