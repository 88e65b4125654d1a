/*
 * Drives the period member form through the HostTry command runner on the rows of dimensions.json.
 * It checks the six start and end date fields, the endday combo items offered for the chosen
 * month, and what is kept after a save and reopen.
 */
package kd.epm.epbs.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.epm.epbs.HostTry;

class PeriodMemberFormPluginTest extends HostTry {
    @BeforeEach
    void data() {
        run("data dimensions.json");
    }

    /**
     * Joins the six date values as start ~ end, each part written year/month/day; for example
     * start 0, 1, 1 and end 0, 1, 31 read back as 0/1/1 ~ 0/1/31.
     */
    private String dates() {
        String[] keys = {"startyear", "startmonth", "startday", "endyear", "endmonth", "endday"};
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            // Startday is followed by the separator between the two dates, endday by nothing, and
            // every other key by a slash.
            sb.append(runner.current().getModel().getValue(k)).append(k.startsWith("start") && k.endsWith("day") ? " ~ " : k.endsWith("day") ? "" : "/");
        }
        return sb.toString();
    }

    @Test
    void memberShowsItsOwnDatesWithDaysOfTheirMonths() {
        String opened = run("enter epbs_periodmembertree pkId=342 status=EDIT appId=epbs");
        assertEquals("0/1/1 ~ 0/1/31", dates());
        assertTrue(opened.endsWith("combo endday items [1=1日, 2=2日, 3=3日, 4=4日, 5=5日, 6=6日, 7=7日, 8=8日, 9=9日, 10=10日, 11=11日, 12=12日, "
                + "13=13日, 14=14日, 15=15日, 16=16日, 17=17日, 18=18日, 19=19日, 20=20日, 21=21日, 22=22日, 23=23日, 24=24日, 25=25日, "
                + "26=26日, 27=27日, 28=28日, 29=29日, 30=30日, 31=31日]"), opened);
        // Opening the member fills its dates without marking the model changed.
        assertTrue(runner.current().getModel().getDataChanged() == false);
        // February always offers 29 days; a new month starts on its first day
        assertTrue(run("set endmonth 2").endsWith("28=28日, 29=29日]"));
        assertEquals("0/1/1 ~ 0/2/1", dates());
        assertTrue(run("set startmonth 4").endsWith("29=29日, 30=30日]"));
        // the saved dates are the base member's, where the form reads them again
        run("op save", "enter epbs_periodmembertree pkId=342 status=EDIT appId=epbs");
        assertEquals("0/4/1 ~ 0/2/1", dates());
    }

    @Test
    void newMemberHasNoDaysUntilAMonthIsChosen() {
        assertEquals("[epbs_periodmembertree] opened epbs_periodmembertree as MainNewTabPage (page1)",
                run("enter epbs_periodmembertree status=ADDNEW appId=epbs"));
        run("set startmonth 3");
        // Only the start month and its first day are filled; the year and all end fields are still
        // empty.
        assertEquals("/3/1 ~ //", dates());
    }
}
