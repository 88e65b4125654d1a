/*
 * Opens the pickers from the forms that use them and checks how each caller reads the choice. The
 * property form's range picker turns picked members into value rows, and the reference report's
 * list picker turns them into the report's member names.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Session;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;

/** The pickers opened by their callers, the choice returned as each caller reads it. */
class PickerCallersTest extends PickerTry {
    /**
     * Builds an EDIT bill page opened from bos_list; `params` alternate key and value, and an odd
     * count fails at `params[i + 1]`.
     */
    private static BillShowParameter bill(String formId, Long pkId, Object... params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setParentFormId("bos_list");
        p.setStatus(OperationStatus.EDIT);
        p.setPkId(pkId);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return p;
    }

    @Test
    void membersPickedInTheRangePickerBecomeValuesOfTheProperty() {
        Session.open(bill("test_propertydefinedform", 602L, "dimension", 101L, "viewId", 202L, "model", 10L, "shouldSetEditStatus", true), false);
        // Adds a value row and makes row 2 current, so the picked members fill it first.
        run("child item advcontoolbarap newentry", "child row propvalues 2");
        assertTrue(run("child click sourcenumber").contains("opened epbs_membertreerangef7 as Modal"));
        // 302 is expanded so its child 304 can be checked.
        run("child tree lefttree expand 302", "child tree lefttree check 303", "child tree lefttree check 304");
        String closed = run("child click btn_sure");
        // E01 is already a value of this property, so the repeated number is dropped with a tip,
        // leaving 3 rows.
        assertTrue(closed.contains("tip: 已自动去除重复的编码。") && closed.contains("grid propvalues: 3 rows"), closed);
        List<String> rows = new ArrayList<>();
        newest().getModel().getEntryEntity("propvalues").forEach(r -> rows.add(r.getString("sourcenumber") + "/" + r.getLong("sourceid")));
        assertEquals(List.of("E01/302", "E02/303", "E0101/304"), rows);
    }

    @Test
    void membersPickedInTheListAreTheReportsMembers() {
        run("enter test_memreferreport appId=epbs modelId=10L dimensionId=101L viewId=202L");
        String list = run("click member");
        // Members of view 202 fill the list, E02 with id 303 among them.
        assertTrue(list.contains("opened list epbs_memberlistf7 as Modal") && list.contains("{id=303, number=E02"), list);
        run("child row billlistap 1", "child row billlistap 3");
        run("child click btnok");
        // List rows 1 and 3 become the report's members, read back as their names.
        assertEquals("华东,华南", runner.current().getModel().getValue("member"));
    }
}
