/*
 * Adapts the selected-member cache for period members that are paired with a year. Selections
 * deserialize as PeriodSelectedMember, and the primary key joins the year member id and the member
 * id. Multi-select return data is filled in with the year's number, name and show number. These
 * values come from the member cache of the year dimension named in the PeriodMemberF7Parameter.
 */
package kd.epm.epbs.formplugin.model.memberf7.face;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.f7.PeriodMemberF7Parameter;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.model.memberf7.bean.PeriodSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.util.F7ReturnDataUtil;

public interface IPeriodSelectedF7Cache extends IEpbsSelectedF7Cache {
    @Override
    default TypeReference getSelectMemberType() {
        return new TypeReference<LinkedHashMap<String, PeriodSelectedMember>>() {
        };
    }

    @Override
    default PeriodSelectedMember getSelectedMember() {
        return new PeriodSelectedMember();
    }

    @Override
    default Object getReturnData(AbstractMemberF7Parameter f7Param, Map<String, SelectedMember> selectData, Map<String, Object> dataParams) {
        // Passing PeriodSelectedMember.class makes the built entries period members that carry a
        // year id.
        Object returnData = F7ReturnDataUtil.getReturnData(f7Param, selectData, dataParams,PeriodSelectedMember.class);
        // Only a MultiF7Result is enriched; any other result is returned as the utility built it.
        if (returnData instanceof MultiF7Result) {
            MultiF7Result multiF7Result = (MultiF7Result) returnData;
            List<EpbsSelectedMember> selectedMemberList = multiF7Result.getSelectedMemberList();

            // This cast requires f7Param to be a PeriodMemberF7Parameter, or a ClassCastException
            // is thrown.
            EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(f7Param.getModelId(), ((PeriodMemberF7Parameter) f7Param).getYearDimId());
            for (EpbsSelectedMember selectedMember : selectedMemberList) {
                // The cast assumes every entry in the list is a PeriodSelectedMember, which
                // follows from the class passed to getReturnData.
                PeriodSelectedMember periodSelectedMember = (PeriodSelectedMember) selectedMember;
                MemberBean yearMember = epbsMemberCache.getMember(periodSelectedMember.getYearId());
                // When a year id is not found in the cache, its year fields stay unset instead of
                // raising an error.
                if (yearMember != null) {
                    periodSelectedMember.setYearNumber(yearMember.getNumber());
                    periodSelectedMember.setYearName(yearMember.getNameString());
                    periodSelectedMember.setYearShowNumber(yearMember.getShowNumber());
                }
            }
        }
        return returnData;
    }

    @Override
    default String getSelectPk(DynamicObject selected) {
        // For example, yearmemberid 88 and memberid 12 give "88@12", so the same period under
        // different years gets distinct keys. Unlike the parent's key, propid is ignored here.
        return selected.getString("yearmemberid") + "@" + selected.getString("memberid");
    }

}
