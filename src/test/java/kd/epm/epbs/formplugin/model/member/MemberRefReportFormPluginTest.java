/*
 * Tests the member reference report. RefReport gives the member picker a multi-select parameter
 * built from the page's model id and its `dimension_id` field. The report is opened three ways:
 * directly with member ids, from the dimension manager on a selected row, and after a picker
 * result is handed back by hand.
 */
package kd.epm.epbs.formplugin.model.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Session;
import kd.bos.mvc.form.FormView;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/** References of members of model 10 (dimensions.json: the entity E01 takes the currency CNY as its default currency). */
class MemberRefReportFormPluginTest extends HostTry {
    /** The smallest report: members picked from the report's dimension. */
    public static class RefReport extends MemberRefReportFormPlugin {
        @Override
        protected MemberF7Parameter getMemberF7Parameter() {
            // Model and dimension are read from the open report, so the picker shows members of
            // the report's dimension.
            MemberF7Parameter parameter = new MemberF7Parameter();
            parameter.setModelId(getModelId());
            parameter.setDimensionId(getModel().getDataEntity().getLong("dimension_id"));
            // Multi-select lets the member field hold several names joined by commas.
            parameter.setMultiSelect(true);
            return parameter;
        }
    }

    @BeforeEach
    void data() {
        run("data dimensions.json");
    }

    @Test
    void theReportOpensOnTheGivenMembersAndListsTheirReferences() {
        String out = run("enter test_memreferreport appId=epbs modelId=10L dimensionId=104L memberIds=[331L,332L]");
        // Of the two ids given, only 331 is referenced (by E01's defcurrency), so the grid has one
        // row.
        assertTrue(out.endsWith("grid entryentity: 1 rows\n  {id=331, seq=1, number=CNY, name=人民币, detail=被成员资料“E01”的“defcurrency”引用}"), out);
        // The member field names both given members, even the one with no reference.
        assertEquals("人民币,美元", runner.current().getModel().getValue("member"));
    }

    @Test
    void theManagerOpensItOnTheSelectedMembers() {
        // Row 1 of view 202's member grid is member 302.
        run("enter epbs_dimension_manager appId=epbs model=10", "tree dimtree click 101", "tree viewtree click 202", "select treeentryentity 1");
        assertTrue(run("item toolbarap member_ref_report").startsWith("[epbs_memreferreport] opened epbs_memreferreport as MainNewTabPage"));
        List<FormView> views = Session.views();
        // The newest open view is the report, and it receives the selected row's id as a
        // one-element list.
        assertEquals(List.of(302L), views.get(views.size() - 1).getFormShowParameter().getCustomParam("memberIds"));
    }

    @Test
    void membersPickedInTheSelectorAreSearched() {
        run("enter test_memreferreport appId=epbs modelId=10L dimensionId=101L viewId=202L");
        // Searching with no member chosen is refused.
        assertEquals("[test_memreferreport] tip: 请选择成员。", run("item toolbarap bar_search"));
        assertTrue(run("click member").contains("[epbs_memberlistf7] opened list epbs_memberlistf7 as Modal"));
        MultiF7Result result = new MultiF7Result(202L);
        EpbsSelectedMember e01 = new EpbsSelectedMember();
        e01.setId(302L);
        e01.setName("华东");
        result.setSelectedMemberList(List.of(e01));
        List<FormView> views = Session.views();
        // The picker's result is handed to its parent before `close`, so the report's close
        // handling finds it.
        views.get(views.size() - 1).returnDataToParent(result);
        run("close");
        assertEquals("华东", runner.current().getModel().getValue("member"));
        // Member 302 has no references, so the search ends in a tip instead of grid rows.
        assertEquals("[test_memreferreport] tip: 所选成员没有被引用。", run("item toolbarap bar_search"));
    }
}
