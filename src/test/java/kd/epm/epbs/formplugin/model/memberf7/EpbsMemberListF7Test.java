/*
 * Tests the list pickers for members and periods, opened with the custom parameters that
 * PickerTry's `member` and `period` build. It checks the columns each dimension shows and the
 * period dates. It checks what comes back: a MultiF7Result by default, a ListSelectedRow
 * collection or JSON text when `returnClassName` asks for it. For periods under a year, list rows,
 * cards and returned keys all pair a year id with a period id as `yearId@periodId`.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.mvc.form.FormView;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.model.memberf7.bean.PeriodSelectedMember;

class EpbsMemberListF7Test extends PickerTry {
    @Test
    void accountsListTheirDirectionPeriodsTheirDatesAndThePickedReturn() {
        // Account dimension 102 with enableDimension shows the debit/credit direction column and
        // hides shownumber.
        String accounts = run("open epbs_memberlistf7 billFormId=epbs_structofaccount appId=epbs "
                + member("{\"modelId\":10,\"dimensionId\":102,\"enableDimension\":true}"));
        assertTrue(accounts.contains("label caption: 维度成员") && accounts.contains("[number, name, shownumber, isleaf, storagetype, member.drcrdirect]: 2 rows")
                && accounts.contains("hide [shownumber]"), accounts);
        run("row billlistap 0", "row billlistap 1");
        // The picker is held before btnok, because closing it makes another page current.
        FormView picker = runner.current();
        run("click btnok");
        MultiF7Result result = (MultiF7Result) picker.getReturnData();
        // The result's string joins the picked names with commas, and the first member carries its
        // view number ACC_V.
        assertEquals("现金,科目 ACC_V", result + " " + result.getSelectedMemberList().get(0).getViewNumber());
        String periods = run("open epbs_memberlistf7 billFormId=epbs_periodmembertree appId=epbs " + member("{\"modelId\":10,\"dimensionId\":103}"));
        // In the plain member list, period 342 has no year, so its dates show as days of the
        // current year.
        assertTrue(periods.contains("{id=342, number=M01, name=一月, shownumber=, isleaf=true, storagetype=1} [startdate: 本年1月1日] [enddate: 本年1月31日]"), periods);
    }

    @Test
    void periodsListUnderAYearWithItsDatesAndThePickedOnesReturnWithTheirYear() {
        String opened = run("open epbs_periodmemberlistf7 billFormId=epbs_periodmembertree appId=epbs "
                + period("{\"modelId\":10,\"dimensionId\":103,\"viewId\":222,\"selectedMembers\":[{\"id\":342,\"yearId\":352}]}"));
        // Under a year, the period's number is prefixed with the year's (FY2024M02), and its dates
        // are real days.
        assertTrue(opened.contains("number=FY2024M02, name=2024年二月, shownumber=, isleaf=true, storagetype=1} [startdate: 2024-02-01] [enddate: 2024-02-29]"), opened);
        // The preselected period 342 of year 352 shows as the card 352@342.
        assertTrue(opened.contains("card rightselect: [352@342=2025年一月(FY2025M01)]"), opened);
        // The page cache keeps `yearPeriodIdMap` from each generated list row id to its year and
        // period; the test looks up the row id whose year is 352.
        JSONObject ids = JSON.parseObject(runner.current().getPageCache().get("Member_F7_Cache")).getJSONObject("yearPeriodIdMap");
        String card = ids.keySet().stream().filter(id -> ids.getJSONObject(id).getLongValue("yearId") == 352).findFirst().get();
        // the period picked before keeps its id in the list of its year
        assertTrue(run("tree lefttree click 352@341").contains("{id=" + card + ", number=FY2025M01"));
        // the year typed before the period is not searched for
        String found = run("search searchlist FY2025二");
        // Searching "FY2025二" finds a single row, FY2025M02.
        assertTrue(found.contains(": 1 rows\n  {id=") && found.contains("number=FY2025M02"), found);
        // a single pick replaces the one before
        String picked = run("row billlistap 0");
        // The card now holds only 352@343.
        assertTrue(picked.matches("(?s).*card rightselect: \\[352@343=2025年二月\\(FY2025M02\\)\\].*"), picked);
        FormView picker = runner.current();
        run("click btnok");
        PeriodSelectedMember m = (PeriodSelectedMember) ((MultiF7Result) picker.getReturnData()).getSelectedMemberList().get(0);
        // A period pick returns its year's number and name apart from the plain period number M02.
        assertEquals("FY2025 2025年 M02", m.getYearNumber() + " " + m.getYearName() + " " + m.getNumber());
    }

    @Test
    void aPeriodPickedBeforeReturnsAsOnePickedInTheList() {
        // `returnClassName` java.lang.String makes the picker return the choice as JSON text.
        run("open epbs_periodmemberlistf7 billFormId=epbs_periodmembertree appId=epbs "
                + period("{\"modelId\":10,\"dimensionId\":103,\"viewId\":222,\"returnClassName\":\"java.lang.String\",\"selectedMembers\":[{\"id\":342,\"yearId\":352}]}"));
        String returned = run("click btnok");
        // The preselected period comes back with selectPk 352@342 and an empty
        // yearPeriodShowNumber.
        assertTrue(returned.contains("\"dimId\":103,\"dimName\":\"期间\",\"exclude\":false,\"id\":342,") && returned.contains("\"selectPk\":\"352@342\"")
                && returned.contains("\"yearPeriodShowNumber\":\"\""), returned);
    }

    @Test
    void aCallerMayTakeThePickedAsListRowsOrAsText() {
        String open = "open epbs_memberlistf7 billFormId=epbs_entitymembertree appId=epbs ";
        // `%s` is filled with the return class name for each of the two opens below.
        String json = "{\"modelId\":10,\"dimensionId\":101,\"viewId\":202,\"returnClassName\":\"%s\"}";
        run(open + member(String.format(json, "kd.bos.entity.datamodel.ListSelectedRow")), "row billlistap 1");
        FormView picker = runner.current();
        run("click btnok");
        ListSelectedRowCollection rows = (ListSelectedRowCollection) picker.getReturnData();
        // A ListSelectedRow carries pk 302 and number E01, with scope 10 and viewId 202 in its
        // data map.
        assertEquals("302 E01 10 202", rows.get(0).getPrimaryKeyValue() + " " + rows.get(0).getNumber() + " " + rows.get(0).getDataMap().get("scope")
                + " " + rows.get(0).getDataMap().get("viewId"));
        run(open + member(String.format(json, "java.lang.String")), "row billlistap 1");
        // Text returns a JSON array whose members include dimId, dimName and canFilter.
        assertTrue(run("click btnok").contains("return data: [{\"canFilter\":false,\"dimId\":101,\"dimName\":\"组织\""));
    }
}
