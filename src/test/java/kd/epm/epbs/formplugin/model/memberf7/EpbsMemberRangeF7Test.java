/*
 * Tests the range pickers. The member range picker, opened with OPEN, starts from two preset rows
 * and mixes members, property values, variables, scopes, levels, exclusion and filter conditions.
 * It refuses a text property with no condition and refuses members combined with a variable. Other
 * tests cover periods picked under a year, the offset of a custom dimension's current-member
 * variable, and the time filter dialog returning the condition it shows.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.model.memberf7.bean.PeriodSelectedMember;

class EpbsMemberRangeF7Test extends PickerTry {
    /**
     * Presets member 303 with scope 30 and property 601, and turns on the custom property,
     * variable, level, exclude and text/time property panels.
     */
    private static final String OPEN = "open epbs_membertreerangef7 appId=epbs " + member("{\"modelId\":10,\"dimensionId\":101,"
            + "\"showCustomProperty\":true,\"showVar\":true,\"showLevel\":true,\"showExclude\":true,\"showTextAndTimeProp\":true,"
            + "\"selectedMembers\":[{\"id\":303,\"dimId\":101,\"scope\":30},{\"id\":601,\"dimId\":101,\"propId\":601}]}");

    @Test
    void membersValuesAndATextPropertyWithItsConditionAreReturnedWithTheirScope() {
        String opened = run(OPEN);
        // The preset rows fill the grid first; the property row gets scope 10, as no scope was
        // given for it.
        assertTrue(opened.contains("grid entryentity: 2 rows\n  {id=0, seq=1, memberid=303, name=华南, number=E02") && opened.contains("type=5, scope=10"), opened);
        // The variable tree hangs under a root with the dimension's name and offers the current
        // member as node -1.
        assertTrue(opened.contains("tree treevar:\n  varroot 组织\n    -1 Cur 当前成员"), opened);
        // A property value is keyed propertyId@valueId, here 602@611.
        run("tree lefttree check 302", "tree treeproperty expand 602", "tree treeproperty check 602@611");
        // Scope 170 on row 2 (member 302) enables that row's level cell.
        assertTrue(run("set scope#2 170").contains("enable [level#2]"));
        run("set level#2 2", "set exclude#0 true");
        // the text property needs a condition; a variable does not go with members
        assertEquals("[epbs_membertreerangef7] tip: 文本、时间、日期类的属性必须选择过滤条件。", run("click btn_sure"));
        // Row 1 is property 601, whose filter button opens the text filter dialog.
        assertTrue(run("row entryentity 1", "click filter").contains("opened epbs_filter_text as Modal"));
        run("child filter filtergridap propval like %红%", "child click btnok");
        // The condition written in the dialog lands in row 1's filter field.
        assertEquals("(propval like %红%)", runner.current().getModel().getValue("filter", 1));
        run("tree treevar check -1");
        assertEquals("[epbs_membertreerangef7] tip: 成员、自定义属性不能和变量同时选择。", run("click btn_sure"));
        run("tree treevar uncheck -1");
        FormView picker = runner.current();
        assertTrue(run("click btn_sure").endsWith("closed"));
        MultiF7Result result = (MultiF7Result) picker.getReturnData();
        List<String> picked = new ArrayList<>();
        for (EpbsSelectedMember m : result.getSelectedMemberList()) {
            // Each pick is printed as selectPk scope/level, then " excluded" and " filtered" when
            // they apply.
            picked.add(m.getSelectPk() + " " + m.getScope() + "/" + m.getLevel() + (m.isExclude() ? " excluded" : "") + (m.getFilterCondition() == null ? "" : " filtered"));
        }
        // Traced: 303 keeps scope 30 and is excluded, 601 has scope 10 and a filter, 302 has scope
        // 170 and level 2, and 602@611 has the default scope 10 and level 0.
        assertEquals(List.of("303 30/0 excluded", "601 10/0 filtered", "302 170/2", "602@611 10/0"), picked);
        // The result's string joins each pick's text with commas, in the same order as the list
        // above.
        assertEquals("排除华南的成员及子成员,颜色,华东的指定级次,华东", result.toString());
    }

    @Test
    void periodsArePickedInAYear() {
        // a period picked before opens in its year
        run("open epbs_periodmembertreerangef7 appId=epbs " + period("{\"modelId\":10,\"dimensionId\":103,\"viewId\":222,"
                + "\"selectedMembers\":[{\"id\":342,\"yearId\":352}]}"));
        // The preset period opens as row 0 under its year 352.
        assertEquals("FY2025M01 352", runner.current().getModel().getValue("number", 0) + " " + runner.current().getModel().getValue("yearmemberid", 0));
        // Checking node 351@343 adds row 1 for period 343 under year 351.
        run("tree lefttree check 351@343");
        assertEquals("FY2024M02 2024年二月 351", runner.current().getModel().getValue("number", 1) + " "
                + runner.current().getModel().getValue("name", 1) + " " + runner.current().getModel().getValue("yearmemberid", 1));
        FormView picker = runner.current();
        run("click btn_sure");
        PeriodSelectedMember m = (PeriodSelectedMember) ((MultiF7Result) picker.getReturnData()).getSelectedMemberList().get(1);
        // The returned period keeps id 343 and carries its year's number, the combined year-period
        // number and its view number.
        assertEquals("343 FY2024 FY2024M02 PER_V", m.getId() + " " + m.getYearNumber() + " " + m.getYearPeriodNumber() + " " + m.getViewNumber());
    }

    @Test
    void theCurrentMemberOfACustomDimensionTakesAnOffset() {
        run("open epbs_membertreerangef7 appId=epbs " + member("{\"modelId\":10,\"dimensionId\":106,\"showVar\":true}"));
        // Checking the current member on custom dimension 106 enables the offset cell of row 0.
        assertTrue(run("tree treevar check -1").contains("enable [offset#0]"));
        run("set offset#0 2");
        FormView picker = runner.current();
        run("click btn_sure");
        // Offset 2 is appended to the variable's text as "+2".
        assertEquals("当前成员+2", picker.getReturnData().toString());
    }

    @Test
    void theFilterDialogsReturnTheConditionWritten() {
        assertTrue(run("open epbs_membertreerangef7 appId=epbs " + member("{\"modelId\":10,\"dimensionId\":101,\"showCustomProperty\":true,"
                + "\"selectedMembers\":[{\"id\":604,\"dimId\":101,\"propId\":604}]}"), "click filter").contains("opened epbs_filter_time as Modal"));
        // Confirming an empty time filter is refused.
        assertEquals("[epbs_filter_time] tip: 请设置过滤条件。", run("child click btnok"));
        run("child filter filtergridap propval > 2026-01-01", "child click btnok");
        // The stored condition is kept so the dialog can be checked to return it unchanged when
        // reopened.
        String condition = (String) runner.current().getModel().getValue("filtercondition");
        // opened again, the dialog shows the condition
        assertTrue(run("click filter").contains("filter filtergridap: 1 rows"));
        assertTrue(run("child click btnok").contains("return data: " + condition));
        // The readable form of the condition shows in the filter field.
        assertEquals("(propval > 2026-01-01)", runner.current().getModel().getValue("filter"));
    }
}
