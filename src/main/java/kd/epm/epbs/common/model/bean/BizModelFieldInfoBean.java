package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

/**
 * Where a field comes from: a field of a business model of a model.
 */
public class BizModelFieldInfoBean implements Serializable {
    private final long modeId;
    private final long bizModelId;
    private final long fieldId;

    public BizModelFieldInfoBean(long modeId, long bizModelId, long fieldId) {
        this.modeId = modeId;
        this.bizModelId = bizModelId;
        this.fieldId = fieldId;
    }

    /** The model of the business model. */
    public long getModeId() {
        return modeId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public long getFieldId() {
        return fieldId;
    }
}
