package kd.epm.epbs.business.model.f7;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.tree.BaseTreeBuilder;
import kd.epm.epbs.common.member.f7.tree.PeriodTreeBuilder;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.YearPeriod;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * What a selector of the periods of a model's period dimension is opened with: the periods are picked in a
 * year, a member of the year dimension (yearDimId; the model's dimension of the Year type when not given).
 * A period listed under a year gets an id of its own, kept with its year and period in yearPeriodIdMap. A
 * node of the period tree lists the periods right under it (not all below it) unless asked otherwise.
 */
public class PeriodMemberF7Parameter extends MemberF7Parameter {
    private Long yearDimId;
    private Map<Long, YearPeriod> yearPeriodIdMap = new LinkedHashMap<>();

    public PeriodMemberF7Parameter() {
        setIncludeChildren(false);
    }

    /** The year dimension; the model's first dimension of the Year type when none was given. */
    public Long getYearDimId() {
        if (yearDimId == null && getModelId() != null) {
            Collection<DimensionBean> years = EpbsModelCacheHelper.get(getModelId()).getDimensionsByDimType(DimTypeEnum.Year);
            if (!years.isEmpty()) {
                yearDimId = years.iterator().next().getId();
            }
        }
        return yearDimId;
    }

    public void setYearDimId(Long yearDimId) {
        this.yearDimId = yearDimId;
    }

    /** The ids given to the periods listed under a year, each with its year and period. */
    public Map<Long, YearPeriod> getYearPeriodIdMap() {
        return yearPeriodIdMap;
    }

    public void setYearPeriodIdMap(Map<Long, YearPeriod> yearPeriodIdMap) {
        this.yearPeriodIdMap = yearPeriodIdMap == null ? new LinkedHashMap<>() : yearPeriodIdMap;
    }

    /** The years, each with the periods under it. */
    @Override
    public BaseTreeBuilder getTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        return new PeriodTreeBuilder(f7Parameter, getYearDimId());
    }
}
