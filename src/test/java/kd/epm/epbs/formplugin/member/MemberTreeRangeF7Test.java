/*
 * Exercises the range selector test_membertreerangef7, where each checked member or property value
 * becomes a row of entryentity. Member rows carry type 1 and the scope picked in showscope, while
 * property-value rows carry type 2 and scope 10. Unchecking a node drops its row. Single-select
 * mode takes the clicked member and refuses a second check. Repeated property searches step
 * through the matches one enter at a time.
 */
package kd.epm.epbs.formplugin.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MemberTreeRangeF7Test extends MemberF7Try {
    @Test
    void checkedMembersAndPropertyValuesBecomeRowsWithTheirScope() {
        String opened = run("open test_membertreerangef7 appId=epbs " + param(",\"showCustomProperty\":true"));
        assertTrue(opened.contains("tree treeproperty:\n  root 产品\n    80 A 颜色\n      90 A1 红"), opened);
        run("set showscope 30", "tree lefttree check 71");
        run("tree treeproperty check 90");
        String rows = run("show");
        assertTrue(rows.contains("entryentity: 2 rows") && rows.contains("memberid=71, name=硬件, number=P1, scope=30, type=1")
                && rows.contains("memberid=90, name=红, number=A1, scope=10, type=2"), rows);
        run("tree lefttree uncheck 71");
        assertTrue(run("show").contains("entryentity: 1 rows"));
    }

    @Test
    void singleSelectTakesTheClickedMemberAndRefusesASecondCheck() {
        // With multiSelect false, a click alone puts member 74 in the single row, with id 0 and
        // seq 1.
        run("open test_membertreerangef7 appId=epbs " + param(",\"multiSelect\":false"), "tree lefttree click 74");
        assertTrue(run("show").contains("entryentity: 1 rows\n    {id=0, seq=1, memberid=74"));
        assertEquals("[test_membertreerangef7] tip: 不允许多选，请确认。", run("tree lefttree check 71"));
    }

    @Test
    void propertyValueSearchGoesThroughMatchesInPropertyAndValueOrder() {
        run("open test_membertreerangef7 appId=epbs " + param(",\"showCustomProperty\":true"));
        // each enter goes on from the last match: A1 and A9 of property A, then A5 of property B
        assertTrue(run("search propertysearch 红").contains("under 90"));
        assertTrue(run("search propertysearch 红").contains("under 91"));
        assertTrue(run("search propertysearch 红").contains("under 92"));
        // The fourth search starts over at the first match, 90.
        assertTrue(run("search propertysearch 红").contains("under 90"));
        // A term with no match gives only a tip.
        assertEquals("[test_membertreerangef7] tip: 未找到匹配项", run("search propertysearch 蓝"));
    }
}
