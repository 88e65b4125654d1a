package kd.epm.epbs.business.model.bizmodel.f7;

import kd.epm.epbs.business.treelist.F7SelectVO;

/**
 * A model, business domain or business model picked in the business-model selector, with the ids of the
 * levels it belongs to (0 for a level it does not have), the entity it comes from and the node above it.
 */
public class BizModelF7SelectVO extends F7SelectVO {
    private final long modelId;
    private final long domainId;
    private final long bizModelId;
    private String entryId;
    private BizModelF7SelectVO parent;

    public BizModelF7SelectVO(long dataId, String number, String name, long modelId, long domainId, long bizModelId) {
        super(dataId, number, name);
        this.modelId = modelId;
        this.domainId = domainId;
        this.bizModelId = bizModelId;
    }

    public long getModelId() {
        return modelId;
    }

    public long getDomainId() {
        return domainId;
    }

    /** "3" for a business model, "2" for a business domain, "1" for a model. */
    public String getDataType() {
        if (bizModelId != 0L) {
            return "3";
        }
        return domainId != 0L ? "2" : "1";
    }

    /** The entity of the record: epbs_model, or the business domain or business model entity of the app. */
    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public BizModelF7SelectVO getParent() {
        return parent;
    }

    public void setParent(BizModelF7SelectVO parent) {
        this.parent = parent;
    }
}
