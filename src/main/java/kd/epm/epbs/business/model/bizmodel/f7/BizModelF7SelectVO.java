package kd.epm.epbs.business.model.bizmodel.f7;

import kd.epm.epbs.business.treelist.F7SelectVO;

/**
 * A business model (or a business domain above it) picked in the business-model selector, with the
 * entity it comes from and the node above it.
 */
public class BizModelF7SelectVO extends F7SelectVO {
    private final String entryId;
    private BizModelF7SelectVO parent;

    public BizModelF7SelectVO(Long dataId, String number, String name, String entryId) {
        super(dataId, number, name);
        this.entryId = entryId;
    }

    /** The entity of the record: emr_businessdomain for a domain, else the model's entity. */
    public String getEntryId() {
        return entryId;
    }

    public BizModelF7SelectVO getParent() {
        return parent;
    }

    public void setParent(BizModelF7SelectVO parent) {
        this.parent = parent;
    }
}
