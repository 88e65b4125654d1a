/*
 * Holds one member row of a dimension view as a mutable bean filled through setters, and loads the
 * member's own data on first request. getBaseMemberBean reads dimensionId and baseMemberId, so
 * both must be set before it is called. It finds the dimension's model, takes the dimension type
 * from that model's cache and reads the base member from the type's base member entity. For Period
 * dimensions it also reads the period fields. The result stays in baseMemberBean and is not
 * refreshed if the ids change later.
 */
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * A member of a dimension: its row in the dimension's member tree (in one view), with the id of its
 * own data (the base member) and, for a shared member, the member it shares.
 */
public class MemberBean implements Serializable {
    private Long id;
    private String number;
    private String name;
    private String showNumber;
    private String longNumber;
    private long viewId;
    private long dimensionId;
    private long parentId;
    private long baseMemberId;
    /**
     * A Long rather than a long, so a member that shares no other member can hold null.
     */
    private Long refMemberId;
    private Integer dseq;
    private int level;
    /**
     * The member's own data, cached; it stays null until getBaseMemberBean finds it and is
     * serialized with the member once set.
     */
    private BaseMemberBean baseMemberBean;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNameString() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public long getViewId() {
        return viewId;
    }

    public void setViewId(long viewId) {
        this.viewId = viewId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public long getBaseMemberId() {
        return baseMemberId;
    }

    public void setBaseMemberId(long baseMemberId) {
        this.baseMemberId = baseMemberId;
    }

    public Long getRefMemberId() {
        return refMemberId;
    }

    public void setRefMemberId(Long refMemberId) {
        this.refMemberId = refMemberId;
    }

    public Integer getDseq() {
        return dseq;
    }

    public void setDseq(Integer dseq) {
        this.dseq = dseq;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * The member's own data, read once: a period member's (of a dimension of the Period type) with its start
     * and end; null when the member has none.
     */
    public BaseMemberBean getBaseMemberBean() {
        // When baseMemberId is 0, no query runs and null is returned. A lookup that finds nothing
        // leaves the field null, so the next call queries again.
        if (baseMemberBean == null && baseMemberId != 0L) {
            // Only the dimension's model id is read here, to choose that model's cache.
            DynamicObject dim = QueryServiceHelper.queryOne("epbs_dimension", "model", new QFilter("id", "=", dimensionId).toArray());
            DimTypeBean dimType = dim == null ? null : EpbsModelCacheHelper.get(dim.getLong("model")).getDimTypeByDimensionId(dimensionId);
            if (dimType != null) {
                boolean period = dimType.getDimTypeEnum() == DimTypeEnum.Period;
                // For example, a Period dimension also reads the start and end year, month and day
                // and yields a PeriodBaseMemberBean; any other type reads id, number and name
                // only.
                DynamicObject row = QueryServiceHelper.queryOne(dimType.getBaseMemberModel(),
                        period ? "id,number,name,startyear,startmonth,startday,endyear,endmonth,endday" : "id,number,name",
                        new QFilter("id", "=", baseMemberId).toArray());
                if (row != null) {
                    baseMemberBean = period ? new PeriodBaseMemberBean(row) : new BaseMemberBean(row);
                }
            }
        }
        return baseMemberBean;
    }
}
