/*
 * Checks that the period view form is refused when opened on its own as if by hyperlink, and opens
 * in a new main tab when the dimension manager is its parent.
 */
package kd.epm.epbs.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.HostTry;

class PeriodViewFormPluginTest extends HostTry {
    @Test
    void itsFormOpensFromAPageButNotByHyperlink() {
        assertEquals("[epbs_periodview] open refused: 不允许通过超链接直接打开页面。", run("open epbs_periodview appId=epbs"));
        assertEquals("[epbs_periodview] opened epbs_periodview as MainNewTabPage (page2)", run("open epbs_periodview appId=epbs parentFormId=epbs_dimension_manager"));
    }
}
