/*
 * Shows the members of a period dimension in a list F7, scoped to one year. The year comes from
 * the part before "@" of the parent's cache node id. When that year is found in the year
 * dimension's member cache, the list data provider is replaced. Each row then gets an id that
 * stands for one (year, period) pair, recorded in the F7 parameter's yearPeriodIdMap, and its
 * number, show number and name are prefixed with the year's values. packageData later reads the
 * same map to fill start and end dates, so rows must be loaded before their cells are formatted.
 * Search strips a leading year number or name before building the filter.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Search;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.f7.PeriodMemberF7Parameter;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BaseMemberBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PeriodBaseMemberBean;
import kd.epm.epbs.common.model.bean.YearPeriod;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.member.f7.F7CommonUtils;
import kd.epm.epbs.formplugin.model.memberf7.face.IPeriodSelectedF7Cache;
import kd.epm.epbs.formplugin.model.memberf7.face.IYear;

import org.jetbrains.annotations.NotNull;

/**
 * 功能：EPBS维度成员F7,基础资料列表
 */
public class EpbsPeriodMemberListF7 extends EpbsMemberListF7 implements IYear, IPeriodSelectedF7Cache {
    private static final Log log = LogFactory.getLog(EpbsPeriodMemberListF7.class);


    @Override
    public String getCacheNodeId(@NotNull IPageCache pageCache) {
        // Keeps only the text after the first "@" of the parent's node id, or the whole id when
        // there is no "@": "100@200" gives "200" and "300" gives "300".
        String nodeId = super.getCacheNodeId(pageCache);
        String[] split = nodeId.split("@");
        if (split.length > 1) {
            nodeId = split[1];
        } else {
            nodeId = split[0];
        }
        return nodeId;
    }

    /**
     * Parses the text before "@" of the unsplit node id as a year member id and looks it up in the
     * year dimension's cache; a non-numeric id gives null instead of an exception.
     */
    private MemberBean getYearMember() {
        PeriodMemberF7Parameter f7Param = getF7Parameter();
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(f7Param.getModelId(), f7Param.getYearDimId());
        try {
            return epbsMemberCache.getMember(Long.parseLong(super.getCacheNodeId(this.getPageCache()).split("@")[0]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public PeriodMemberF7Parameter getF7Parameter() {
        return (PeriodMemberF7Parameter) super.getF7Parameter();
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The base setup runs first, so the provider set below replaces whatever the base class
        // installed.
        super.beforeCreateListDataProvider(args);
        try {
            MemberBean yearMember = getYearMember();
            if (yearMember != null) {
                //重新设置 DataProvider
                args.setListDataProvider(new ListDataProvider() {
                    @Override
                    public DynamicObjectCollection getData(int startRow, int rowCount) {
                        // Rows come from the base provider with period ids, which are rewritten
                        // below.
                        DynamicObjectCollection collection = super.getData(startRow, rowCount);
                        PeriodMemberF7Parameter f7Parameter = EpbsPeriodMemberListF7.this.getF7Parameter();
                        Map<Long, YearPeriod> yearPeriodIdMap = f7Parameter.getYearPeriodIdMap();

                        // Reverse index from "yearId@periodId" to the id already given to that
                        // pair, so reloading a page gives a row the same id again. For example, an
                        // entry 9001 -> (100, 200) becomes "100@200" -> 9001, and a row with id
                        // 200 under year 100 gets 9001.
                        Map<String, Long> idMap = new HashMap<>(yearPeriodIdMap.size());
                        for (Map.Entry<Long, YearPeriod> yearPeriodEntry : yearPeriodIdMap.entrySet()) {
                            YearPeriod yearPeriod = yearPeriodEntry.getValue();
                            idMap.put(yearPeriod.getYearId() + "@" + yearPeriod.getPeriodId(), yearPeriodEntry.getKey());
                        }
                        //ID 变动为年度的ID
                        for (DynamicObject dynamicObject : collection) {
                            long periodId = dynamicObject.getLong("id");
                            //除年度外的成员ID，需要变更
                            Long id = idMap.get(yearMember.getId() + "@" + periodId);
                            // A pair not seen before gets a new global id and is added to the
                            // shared parameter map, so later pages, packageData and selection can
                            // resolve it.
                            if (id == null) {
                                id = GlobalIdUtil.genGlobalLongId();
                                yearPeriodIdMap.put(id, new YearPeriod(yearMember.getId(), periodId, yearMember.getNumber()));
                            }
                            dynamicObject.set("id", id);
                            // The year's values are prepended with no separator, so year number
                            // "Y1" and period number "M01" give "Y1M01".
                            dynamicObject.set("number", yearMember.getNumber()+dynamicObject.getString("number"));
                            dynamicObject.set("shownumber", yearMember.getShowNumber()+dynamicObject.getString("shownumber"));
                            dynamicObject.set("name", yearMember.getNameString()+dynamicObject.getString("name"));
                        }
                        // The parameter, now holding the new ids, is written back to the page
                        // cache so later requests and the other period F7 plugins see the same
                        // mapping.
                        EpbsPeriodMemberListF7.this.cacheF7Parameter(EpbsPeriodMemberListF7.this.getView().getPageCache(), f7Parameter);
                        return collection;
                    }
                });
            }
        } catch (NumberFormatException e) {
            //ignore
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // Cells of dimensions that are not of Period type return at once, without reaching
        // super.packageData.
        PeriodMemberF7Parameter f7Parameter = getF7Parameter();
        Long modelId = f7Parameter.getModelId();
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        DimTypeBean dimTypeBean = modelCache.getDimTypeByDimensionId(f7Parameter.getDimensionId());
        if (DimTypeEnum.Period != dimTypeBean.getDimTypeEnum()) {
            return;
        }
        //根据ID找具体的值
        DynamicObject dyObject = e.getRowData();
        AbstractColumnDesc column = (AbstractColumnDesc) e.getSource();
        String fieldKey = column.getFieldKey();

        // Any exception is logged and leaves the cell's format value as it was.
        try {
            if (fieldKey.equals("startdate") || fieldKey.equals("enddate")) {
                //获取 起、止日期
                EpbsMemberCache memberCache = getMemberCache();
                Map<Long, YearPeriod> yearPeriodIdMap = f7Parameter.getYearPeriodIdMap();
                // This is the id assigned in getData; rows whose id is not in the map, or whose
                // period is not a PeriodBaseMemberBean, keep their existing value.
                long id = dyObject.getLong("id");
                YearPeriod yearPeriod = yearPeriodIdMap.get(id);
                if (yearPeriod != null) {
                    long periodId = yearPeriod.getPeriodId();
                    MemberBean member = memberCache.getMember(periodId);
                    if (member != null) {
                        BaseMemberBean baseMemberBean = member.getBaseMemberBean();
                        if (baseMemberBean instanceof PeriodBaseMemberBean) {
                            //处理这两个字段
                            if (fieldKey.equals("startdate")) {
                                // The date depends on both the period member and the year pair, so
                                // the same period can show different dates under different years.
                                e.setFormatValue(((PeriodBaseMemberBean)baseMemberBean).getStartDate(yearPeriod));
                            } else {
                                e.setFormatValue(((PeriodBaseMemberBean)baseMemberBean).getEndDate(yearPeriod));
                            }
                        }
                    }
                }
            } else {
                // Columns other than the two date columns get the inherited formatting.
                super.packageData(e);
            }
        } catch (Exception ex) {
            log.error("period member cell " + fieldKey + " could not be formatted", ex);
        }
    }



    @Override
    protected QFilter getSearchFilter() {
        // Returns null, meaning no search filter, when there is no search control or the search
        // text is empty.
        Search search = this.getControl("searchlist");
        if (search != null) {
            String _searchText = search.getSearchKey();
            if (StringUtils.isNotEmpty(_searchText)) {
                MemberBean year = getYearMember();
                if (year != null) {
                    String yearNumber = year.getNumber();
                    if (_searchText.startsWith(yearNumber)) {
                        //处理年度编码
                        _searchText = _searchText.replace(yearNumber, "");
                    }
                    String yearName = year.getNameString();
                    if (_searchText.startsWith(yearName)) {
                        //处理年度名称
                        _searchText = _searchText.replace(yearName, "");
                    }
                }
                // Text made up only of the year number or name is empty after stripping, so no
                // filter is returned.
                if(StringUtils.isNotEmpty(_searchText)) {
                    return F7CommonUtils.getSearchFilter(_searchText);
                }
            }
        }
        return null;
    }
}
