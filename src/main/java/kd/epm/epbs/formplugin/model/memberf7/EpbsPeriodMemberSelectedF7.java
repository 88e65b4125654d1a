/*
 * Builds the right-hand panel of selected periods in the period F7. initData reads the number and
 * name of each selected period from the base entity cache and wraps each one as a
 * PeriodSelectedMember. Periods with a known year get a new id in the parameter's yearPeriodIdMap,
 * the same kind of id the list F7 gives its rows. The parameter and the selection map are cached
 * before updateSelected runs, because updateSelected reads the selection back from the page cache
 * and not from local variables.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueTextItem;
import kd.bos.list.F7SelectedList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.model.f7.PeriodMemberF7Parameter;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.PeriodSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.face.IPeriodSelectedF7Cache;

public class EpbsPeriodMemberSelectedF7 extends EpbsMemberSelectedF7 implements IPeriodSelectedF7Cache {

    @Override
    protected void initData() {
        PeriodMemberF7Parameter _f7Param = (PeriodMemberF7Parameter) getF7Parameter();

        List<SelectedData> selectedMembers = _f7Param.getSelectedMembers();
        // Without selections nothing is cached and the panel is not refreshed.
        if (selectedMembers == null || selectedMembers.isEmpty()) {
            return;
        }
        // Insertion order is kept, so the panel lists members in the order they were selected.
        LinkedHashMap<String, SelectedMember> selectedIds = new LinkedHashMap<>(selectedMembers.size());

        // The id set drops duplicates for the query; the loop below still walks every selection,
        // including repeats.
        Set<Long> _memberIds = selectedMembers.stream().map(SelectedData::getId).collect(Collectors.toSet());
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", _memberIds)};
        //缓存
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(_f7Param.getModelId(), _f7Param.getYearDimId());
        Map<Object, DynamicObject> members = BusinessDataServiceHelper.loadFromCache(_f7Param.baseEntityNumber(), "id,name,number", filters, null);
        for (SelectedData selectedPeriod : selectedMembers) {
            long periodId = selectedPeriod.getId();
            DynamicObject selValue = members.get(periodId);
            // Selections whose period no longer exists in the base entity are skipped silently.
            if (selValue != null) {
                //已选中的成员
                PeriodSelectedMember periodSelectedMember = new PeriodSelectedMember();
                periodSelectedMember.setId(periodId);
                String pk = selValue.getString("id");
                String number = selValue.getString("number");
                String name = selValue.getString("name");
                MemberBean yearMember = epbsMemberCache.getMember(selectedPeriod.getYearId());
                // With a known year, the entry is keyed by a new global id (the id its row gets in
                // the list of that year), so the same period under several years stays as separate
                // entries, and it is loaded as a period picked in the list. Without a year it is
                // keyed by period id, and a repeat replaces the earlier value.
                if (yearMember != null) {
                    long id = GlobalIdUtil.genGlobalLongId();
                    periodSelectedMember.setId(id);
                    pk = String.valueOf(id);
                    _f7Param.getYearPeriodIdMap().put(id, new kd.epm.epbs.common.model.bean.YearPeriod(yearMember.getId(), periodId, yearMember.getNumber()));
                    periodSelectedMember.loadMember(id, "1", _f7Param);
                    periodSelectedMember.initYear(yearMember);
                }
                //设置编码名称
                periodSelectedMember.setNumber(number);
                periodSelectedMember.setName(name);
                periodSelectedMember.setType("1");
                selectedIds.put(pk, periodSelectedMember);
            }
        }
        // Caching the parameter passes the new ids in yearPeriodIdMap on to the list F7 and to
        // packageData.
        cacheF7Parameter(this.getPageCache(), _f7Param);
        //已选中的成员缓存
        cacheSelectMemberNew(getPageCache(), selectedIds);
        // Must come after cacheSelectMemberNew, because updateSelected reads the selection from
        // the page cache.
        updateSelected();
    }

    @Override
    protected void updateSelected() {
        F7SelectedList selectedF7 = this.getControl("rightselect");
        Map<String, SelectedMember> selectedMembers = getSelectedIdsFromCache(this.getPageCache());
        List<ValueTextItem> valueTextItems = new ArrayList<>(selectedMembers.size());
        for (SelectedMember member: selectedMembers.values()) {
            PeriodSelectedMember selectedMember = (PeriodSelectedMember) member;
            valueTextItems.add(new ValueTextItem(selectedMember.getYearId()+"@"+selectedMember.getId(), selectedMember.getYearPeriodName()+"("+ selectedMember.getYearPeriodNumber() +")"));
        }
        selectedF7.addItems(valueTextItems);
    }
}
