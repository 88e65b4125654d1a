/*
 * Checks that epbs_memberic refuses a bare open with a tip that pages can't be opened by
 * hyperlink, and opens as a main new tab once parentFormId names the dimension manager.
 */
package kd.epm.epbs.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.HostTry;

class MemberIcFormPluginTest extends HostTry {
    @Test
    void itsFormOpensFromAPageButNotByHyperlink() {
        assertEquals("[epbs_memberic] open refused: 不允许通过超链接直接打开页面。", run("open epbs_memberic appId=epbs"));
        assertEquals("[epbs_memberic] opened epbs_memberic as MainNewTabPage (page2)", run("open epbs_memberic appId=epbs parentFormId=epbs_dimension_manager"));
    }
}
