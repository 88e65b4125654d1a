package kd.epm.epbs.common.member.f7;

import java.io.Serializable;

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

    private String filterCondition;
    private int scope = 10;
    private int offset;
    private boolean exclude;

    /** A condition on the values of a property (a serialized QFilter the filter dialogs write). */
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

    /** The condition a filter dialog wrote for a property; null when there is none. */
    public static QFilter getPropQfilter(long modelId, String type, String filterCondition) {
        return filterCondition == null || filterCondition.isEmpty() ? null : QFilter.fromSerializedString(filterCondition);
    }
}
