/*
 * Fills the range F7 with the periods already selected, attaching to each one the year it was
 * picked under.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.epbs.business.model.f7.PeriodMemberF7Parameter;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.formplugin.model.memberf7.bean.PeriodSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.face.IPeriodSelectedF7Cache;

import org.jetbrains.annotations.NotNull;

/**
 * 功能：EPBS维度成员F7范围,基础资料界面
 */
public class EpbsPeriodMemberRangeF7 extends EpbsMemberRangeF7 implements IPeriodSelectedF7Cache {


    @Override
    public PeriodMemberF7Parameter getF7Parameter() {
        return (PeriodMemberF7Parameter) super.getF7Parameter();
    }

    @Override
    protected void addMember(@NotNull IFormView view, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull String controlKey, @NotNull AbstractMemberF7Parameter f7Param) {
        //重写填充进去的内容
        PeriodMemberF7Parameter periodF7Param = (PeriodMemberF7Parameter) f7Param;
        List<SelectedData> selectedMembers = periodF7Param.getSelectedMembers();
        if (selectedMembers == null || selectedMembers.isEmpty()) {
            //没有可以填充的数据
            return;
        }
        //已选中的成员
        List<PeriodSelectedMember> selMembers = Lists.newArrayListWithExpectedSize(selectedMembers.size());

        // The cache is keyed by model and year dimension, so year ids are looked up in the year
        // dimension, not in the period dimension being edited.
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(f7Param.getModelId(),
                ((PeriodMemberF7Parameter) f7Param).getYearDimId());

        List<PeriodSelectedMember> periodSelectedMembers = getSelectedMember().loadMember(selectedMembers, periodF7Param);
        for (PeriodSelectedMember periodSelectedMember : periodSelectedMembers) {
            MemberBean yearMember = epbsMemberCache.getMember(periodSelectedMember.getYearId());
            if (yearMember != null) {
                periodSelectedMember.initYear(yearMember);
            }
            selMembers.add(periodSelectedMember);
        }
        //填充成员
        fillMember(controlKey, f7Param, selMembers);
    }
}
