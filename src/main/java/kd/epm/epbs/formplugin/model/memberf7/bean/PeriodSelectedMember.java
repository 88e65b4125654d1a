package kd.epm.epbs.formplugin.model.memberf7.bean;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.epm.epbs.business.model.f7.PeriodMemberF7Parameter;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.YearPeriod;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

/**
 * Period member that also carries the year it belongs to, so its key and display values combine
 * year and period.
 */
public class PeriodSelectedMember extends EpbsSelectedMember {

    private long yearId;
    private String yearNumber;
    private String yearName;

    private String yearShowNumber;

    public long getYearId() {
        return yearId;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
    }

    public String getYearNumber() {
        return yearNumber;
    }

    public void setYearNumber(String yearNumber) {
        this.yearNumber = yearNumber;
    }

    public String getYearName() {
        return yearName;
    }

    public void setYearName(String yearName) {
        this.yearName = yearName;
    }

    public String getYearShowNumber() {
        return yearShowNumber;
    }

    public void setYearShowNumber(String yearShowNumber) {
        this.yearShowNumber = yearShowNumber;
    }

    /**
     * The base lookup fills this instance, with the period of the id's entry in the parameter's
     * year-period map (a list row's id stands for a year and a period). The year comes from that map,
     * and year fields stay unset when no entry or no cached year member matches. This instance is
     * returned even if the base lookup found nothing.
     */
    @Override
    public PeriodSelectedMember loadMember(Long id, String type, AbstractMemberF7Parameter f7Parameter) {
        // The parameter must be a PeriodMemberF7Parameter, or this cast throws.
        PeriodMemberF7Parameter periodF7Parameter = (PeriodMemberF7Parameter) f7Parameter;
        final YearPeriod yearPeriod = (YearPeriod) periodF7Parameter.getYearPeriodIdMap().get(id);
        super.loadMember(yearPeriod == null ? id : yearPeriod.getPeriodId(), type, f7Parameter);
        if (yearPeriod != null) {
            EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(periodF7Parameter.getModelId(), periodF7Parameter.getYearDimId());
            MemberBean member1 = epbsMemberCache.getMember(yearPeriod.getYearId());
            if (member1 != null) {
                this.initYear(member1);
            }
            return this;
        }
        return this;
    }

    @Override
    public List<PeriodSelectedMember> loadMember(Collection<? extends SelectedData> selectedMembers, AbstractMemberF7Parameter f7Parameter) {
        List<PeriodSelectedMember> periods = (List<PeriodSelectedMember>)super.loadMember(selectedMembers, f7Parameter);
        // each period takes the year it was picked in (selections that found nothing are left out)
        Iterator<? extends SelectedData> picked = selectedMembers.iterator();
        for (PeriodSelectedMember period : periods) {
            SelectedData data = picked.next();
            while (!data.getId().equals(period.getId())) {
                data = picked.next();
            }
            period.setYearId(data.getYearId());
        }
        return periods;
    }

    @Override
    protected PeriodSelectedMember newMember() {
        return new PeriodSelectedMember();
    }


    public void initYear(MemberBean yearMember){
        setYearId(yearMember.getId());
        setYearNumber(yearMember.getNumber());
        setYearShowNumber(yearMember.getShowNumber());
        setYearName(yearMember.getNameString());
    }

    /**
     * Plain concatenation: year number "Y1" and number "M01" give "Y1M01". An unset year gives a
     * "null" prefix.
     */
    public String getYearPeriodNumber() {
        return this.yearNumber + this.getNumber();
    }
    public String getYearPeriodShowNumber() {
        return this.yearShowNumber + this.getShowNumber();
    }

    public String getYearPeriodName() {
        return this.yearName + this.getName();
    }


    /**
     * Always yearId@id, for example "7@15". When no year was set, yearId is 0, giving "0@15".
     */
    @Override
    public String getSelectPk() {
        return this.getYearId()+ "@"+this.getId();
    }
}
