package kd.epm.epbs.common.member.f7;

import java.io.Serializable;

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
}
