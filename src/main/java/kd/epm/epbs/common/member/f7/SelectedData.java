package kd.epm.epbs.common.member.f7;

import java.io.Serializable;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

/**
 * A member (or, with a property id, a property value) chosen before a member selector opens.
 */
public class SelectedData implements Serializable {
    private Long id;
    private long propId;

    public SelectedData() {
    }

    public SelectedData(Long id, long propId) {
        this.id = id;
        this.propId = propId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** The property of a property value; 0 for a plain member. */
    public long getPropId() {
        return propId;
    }

    public void setPropId(long propId) {
        this.propId = propId;
    }

    private Long dimId;
    private long yearId;
    private String filterCondition;
    private int scope = 10;
    private int offset;
    private boolean exclude;

    /** The dimension of the member; a range may hold members of several dimensions. */
    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    /** The year (a member of the year dimension) of a period; 0 for other members. */
    public long getYearId() {
        return yearId;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
    }

    /** A condition on the values of a property: the rows of a filter dialog (epbs_filter_text, epbs_filter_time) as JSON. */
    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public boolean isExclude() {
        return exclude;
    }

    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }

    /**
     * The condition a filter dialog wrote for a property, on the property's value (field propval); null when
     * there is none or it has no rows.
     */
    public static QFilter getPropQfilter(long modelId, String type, String filterCondition) {
        if (filterCondition == null || filterCondition.isEmpty()) {
            return null;
        }
        FilterBuilder builder = new FilterBuilder(JSON.parseObject(filterCondition, FilterCondition.class));
        builder.buildFilter();
        return builder.getQFilter();
    }
}
