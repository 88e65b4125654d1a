package kd.epm.epbs.business.model.bizmodel.er;

/**
 * Whether a field of a data model may go: the model's table holding data, or something referring to the
 * field (and what kind of thing), stops it.
 */
public class ModelErRefResponse {
    private boolean hasData;
    private boolean hasRef;
    private String refTypeName;

    /** Whether anything stops the field from going. */
    public boolean getErrorFlag() {
        return hasData || hasRef;
    }

    public boolean getHasData() {
        return hasData;
    }

    public void setHasData(boolean hasData) {
        this.hasData = hasData;
    }

    public boolean getHasRef() {
        return hasRef;
    }

    public void setHasRef(boolean hasRef) {
        this.hasRef = hasRef;
    }

    public String getRefTypeName() {
        return refTypeName;
    }

    public void setRefTypeName(String refTypeName) {
        this.refTypeName = refTypeName;
    }
}
