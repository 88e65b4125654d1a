package kd.epm.epbs.business.model.transfer.context;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What a model export works on: the model, and the business domains whose dimensions are exported (none
 * given: every dimension of the model).
 */
public class ModelExportContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long modelId;
    private Set<Long> bizDomainIds = new LinkedHashSet<>();

    public ModelExportContext(long modelId) {
        this.modelId = modelId;
    }

    public long getModelId() {
        return modelId;
    }

    public Set<Long> getBizDomainIds() {
        return bizDomainIds;
    }

    public void setBizDomainIds(Set<Long> bizDomainIds) {
        this.bizDomainIds = bizDomainIds == null ? new LinkedHashSet<>() : bizDomainIds;
    }
}
