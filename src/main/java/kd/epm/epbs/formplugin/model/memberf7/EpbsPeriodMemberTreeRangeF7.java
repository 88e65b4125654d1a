/*
 * Range F7 tree for period members. Node ids have the form "yearId@periodId", so a picked node
 * becomes a PeriodSelectedMember carrying both its period and its year. fillBillList writes the
 * year columns and the combined year-period number, show number and name into the selected row.
 * The left tree is built by the tree builder the F7 parameter supplies, and tree search goes
 * through IMemberTreeSearch.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.epm.epbs.business.model.f7.PeriodMemberF7Parameter;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.PeriodSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.face.IMemberTreeSearch;
import kd.epm.epbs.formplugin.model.memberf7.face.IPeriodSelectedF7Cache;
import kd.epm.epbs.formplugin.model.memberf7.face.IYear;

import org.jetbrains.annotations.NotNull;

/**
 * 功能：EPBS维度成员F7范围,基础资料树
 */
public class EpbsPeriodMemberTreeRangeF7 extends EpbsMemberTreeRangeF7 implements IMemberTreeSearch, IYear, IPeriodSelectedF7Cache {

    @Override
    public PeriodMemberF7Parameter getF7Parameter() {
        return (PeriodMemberF7Parameter) super.getF7Parameter();
    }


    @Override
    protected void searchTree(Search search, String searchText) {
        searchTree(this.getView(), searchText);
    }

    @Override
    protected void click_TreeSearchUp(EventObject evt) {
        click_TreeSearchUp(this.getView());
    }

    @Override
    protected void click_TreeSearchDown(EventObject evt) {
        click_TreeSearchDown(this.getView());
    }

    @Override
    protected void init_leftTree(AbstractMemberF7Parameter f7Param) {
        // A null argument falls back to this form's own parameter, which also supplies the tree
        // builder.
        if (f7Param == null) {
            f7Param = getF7Parameter();
        }
        f7Param.getTreeBuilder(f7Param).buildTree((TreeView) this.getControl("lefttree"), this.getPageCache());
    }


    @Override
    protected PeriodSelectedMember getSelectedMember(Map<String, Object> node, String type) {
        // "100@200" gives year 100 and period 200. Without "@" both ids stay 0, and a part that is
        // not numeric throws NumberFormatException.
        String[] split = ((String) node.get("id")).split("@");
        long yearId = 0L;
        long periodId = 0L;
        if (split.length > 1) {
            yearId = Long.parseLong(split[0]);
            periodId = Long.parseLong(split[1]);
        }
        PeriodMemberF7Parameter f7Parameter = getF7Parameter();
        PeriodSelectedMember selectedMember = new PeriodSelectedMember().loadMember(Long.valueOf(periodId), type, f7Parameter);
        // The parsed year id is set before the lookup, so it stays on the member even when the
        // year is not in the cache.
        selectedMember.setYearId(yearId);
        //处理年度值
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(f7Parameter.getModelId(),
                f7Parameter.getYearDimId());

        MemberBean year = epbsMemberCache.getMember(yearId);
        if (year != null) {
            selectedMember.setYearId(year.getId());
            selectedMember.setYearNumber(year.getNumber());
            selectedMember.setYearShowNumber(year.getShowNumber());
            selectedMember.setYearName(year.getNameString());
        }
        return selectedMember;
    }

    @Override
    protected void fillBillList(@NotNull SelectedMember selectedMember) {
        // The base row is filled first; the number, show number and name written below come after
        // it, so the combined year-period values are the last ones written to the row.
        super.fillBillList(selectedMember);
        PeriodSelectedMember periodSelectedMember = (PeriodSelectedMember) selectedMember;
        int rowIndex = periodSelectedMember.getRowIndex();

        // The year columns take the values copied from the year cache in getSelectedMember; when
        // the year was not found they hold whatever the member had by default.
        getModel().setValue("yearmemberid", Long.valueOf(periodSelectedMember.getYearId()), rowIndex);
        getModel().setValue("yearnumber", periodSelectedMember.getYearNumber(), rowIndex);
        getModel().setValue("yearshownumber", periodSelectedMember.getYearShowNumber(), rowIndex);
        getModel().setValue("yearname", periodSelectedMember.getYearName(), rowIndex);

        getModel().setValue("number", periodSelectedMember.getYearPeriodNumber(), rowIndex);
        getModel().setValue("shownumber", periodSelectedMember.getYearPeriodShowNumber(), rowIndex);
        getModel().setValue("name", periodSelectedMember.getYearPeriodName(), rowIndex);
    }
}
