/*
 * Drives the list member selector test_memberlistf7 through the runner commands of MemberF7Try, on
 * the product dimension that is loaded before each test. Each test opens the form with a
 * param(...) JSON suffix and then checks the text the runner echoes back. That text covers row
 * counts after tree clicks and searches, the right-hand selection card, and the data returned by
 * btnok or btncancel.
 */
package kd.epm.epbs.formplugin.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MemberListF7Test extends MemberF7Try {
    /**
     * The form id and its custom parameters. The trailing space separates them from the parameter
     * string that param(...) appends.
     */
    private static final String OPEN = "open test_memberlistf7 billFormId=epbs_custommembertree appId=epbs ";

    @Test
    void listFollowsTheTreeNodeChildrenAndSearch() {
        String opened = run(OPEN + param(""));
        assertTrue(opened.contains("list billlistap [number, name]: 5 rows"), opened);
        assertTrue(run("tree lefttree click 71").contains("3 rows"));
        // Both clicks give 3 rows, one on node 71 and one on node 70 with cbchildren turned off.
        assertTrue(run("set cbchildren false", "tree lefttree click 70").contains("3 rows"));
        assertTrue(run("search searchlist 软件").contains("1 rows"));
        // two spaces do not make an empty term that matches every member
        assertTrue(run("set cbchildren true", "search searchlist 软件  电脑").contains("2 rows"));
    }

    @Test
    void pickedMembersShowOnTheCardAndReturnOnOk() {
        String opened = run(OPEN + param(",\"selectedMembers\":[{\"id\":72,\"propId\":0}]"));
        assertTrue(opened.contains("card rightselect: [72=电脑(P11)]"), opened);
        String clicked = run("row billlistap 1");
        assertTrue(clicked.contains("card rightselect: [71=硬件(P1)]"), clicked);
        assertTrue(run("remove rightselect 71").contains("card rightselect: []"));
        // With the card emptied, OK returns nothing and shows only a tip. Picking row 3 then
        // returns member 73, keyed by its id with its number P12, and closes the form.
        assertEquals("[test_memberlistf7] tip: 请选择数据。", run("click btnok"));
        run("row billlistap 3");
        String back = run("click btnok");
        assertTrue(back.contains("return data: {73={") && back.contains("\"number\":\"P12\"") && back.contains("closed"), back);
    }

    @Test
    void cancelReturnsNothing() {
        run(OPEN + param(""));
        assertEquals("[test_memberlistf7] return data: null\n[test_memberlistf7] closed", run("click btncancel"));
    }
}
