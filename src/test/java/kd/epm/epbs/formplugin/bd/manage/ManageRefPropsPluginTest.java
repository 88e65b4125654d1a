/*
 * Tests the reference-properties picker for bos_assistantdata_detail, opened with a preselected
 * value list and locked values. One test removes rows and checks a tree field, then returns the
 * chosen fields under RefProps; the other runs in single-choice mode.
 */
package kd.epm.epbs.formplugin.bd.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.HostTry;

class ManageRefPropsPluginTest extends HostTry {
    private static final String OPEN = "enter epbs_basedatapropertyref entityNumber=bos_assistantdata_detail";

    @Test
    void lockedFieldsStayWhileOthersAreRemovedAndUnchecked() {
        // number is locked, so removing rows 0 and 1 drops only group.number, and checking name
        // appends it after number.
        run(OPEN + " value=[\"number\",\"group.number\"] lockValues=[\"number\"]");
        run("select ftargetprops 0", "click btnremove", "select ftargetprops 1", "click btnremove", "tree fieldtree check name");
        assertTrue(run("show").contains("ftargetprops: 2 rows\n    {id=0, seq=1, ftname=number, ftdisplayname=number}\n"
                + "    {id=0, seq=2, ftname=name, ftdisplayname=name}"));
        // The return value lists the target rows in their seq order.
        assertEquals("[epbs_basedatapropertyref] return data: {RefProps=[number, name]}\n[epbs_basedatapropertyref] closed", run("click btnok"));
    }

    @Test
    void singleChoiceTakesTheClickedFieldOfAReferencedRecord() {
        // With multi=false a second click replaces the first, so only group.name is returned.
        run(OPEN + " multi=false", "tree fieldtree click group.number", "tree fieldtree click group.name");
        assertTrue(run("click btnok").contains("return data: {RefProps=[group.name]}"));
    }
}
