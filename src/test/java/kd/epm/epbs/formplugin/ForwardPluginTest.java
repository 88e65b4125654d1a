/*
 * Checks that form numbers from other apps forward to epbs forms that open in place, as
 * InCurrentForm. The first test checks that a custom parameter carries over and that both
 * audit-log forms land on epbs_olap_log, the second with type 1. The second test checks that the
 * data-source list opened from another app is refused while a page with the same pageId is open,
 * and that it opens again once that page is closed.
 */
package kd.epm.epbs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Session;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.HostTry;

class ForwardPluginTest extends HostTry {
    @Test
    void legacyFormsOpenTheirTargetsInPlaceWithTheCallersParameters() {
        assertTrue(run("open eb_param_setting appId=eb k=v").contains("[epbs_param_setlist] opened epbs_param_setlist as InCurrentForm"));
        // View 1 is the forwarded target, and it still holds the caller's parameter k.
        assertEquals("v", Session.views().get(1).getFormShowParameter().getCustomParam("k"));
        String audit = run("open eb_olapdataauditlog appId=eb", "open bcm_audit_log appId=cm");
        // split gives one more piece than there are markers, so minus one counts the two forwards.
        assertEquals(2, audit.split("opened epbs_olap_log as InCurrentForm").length - 1);
        // View 5 is the page forwarded from bcm_audit_log, which gets type 1.
        assertEquals("1", Session.views().get(5).getFormShowParameter().getCustomParam("type"));
    }

    @Test
    void legacyDataSourceListOpensTheDataSourceListOnceWhileItIsOpen() {
        assertTrue(run("open bos_list billFormId=bcm_datasourceedit appId=cm pageId=p1")
                .contains("[epbs_datasource] opened list bos_list as InCurrentForm (epbs_datasourcep1)"));
        // The forwarded list opens for single selection.
        assertEquals(false, ((ListShowParameter) Session.view("epbs_datasourcep1").getFormShowParameter()).isMultiSelect());
        // The same pageId is used while the first list is still open, so the second open is
        // refused.
        assertEquals("[bcm_datasourceedit] open refused", run("open bos_list billFormId=bcm_datasourceedit appId=cm pageId=p1"));
        run("close");
        assertTrue(run("open bos_list billFormId=bcm_datasourceedit appId=cm pageId=p1").contains("(epbs_datasourcep1)"));
        // A different bill form number with a new pageId opens its own page, named with that page
        // id appended.
        assertTrue(run("open bos_list billFormId=epm_datasource appId=cm pageId=p2").contains("(epbs_datasourcep2)"));
    }
}
