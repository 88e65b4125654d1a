/*
 * Deletes row 4 of dimension 50 in the dimension manager, a member that cannot be deleted. The
 * result page must open modal with a summary of 0 deleted and 1 refused, and its reference button
 * must open the reference report.
 */
package kd.epm.epbs.formplugin.model.member;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.HostTry;

class MemberDeleteOpResultFormPluginTest extends HostTry {
    @Test
    void resultPageOfARefusedDeleteLeadsToTheReferenceReport() {
        run("data dimensions.json", "data member-actions.json", "enter epbs_dimension_manager appId=epbs", "tree dimtree click 50",
                "select treeentryentity 4", "item toolbarap member_del");
        // Answering yes to the delete confirmation runs the delete, and its output includes the
        // opening of the result page.
        String result = run("confirm yes");
        assertTrue(result.contains("[epbs_memberdeleteopresult] opened epbs_memberdeleteopresult as Modal")
                && result.contains("label summary: 删除成功0个成员，1个成员不能删除。"), result);
        // the report's form comes with the report
        assertTrue(run("child click button_memberref").contains("epbs_memreferreport"));
    }
}
