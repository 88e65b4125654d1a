package kd.epm.epbs.business.model.transfer.context;

import java.io.Serializable;

/**
 * What a model import works on: the model (already saved) the dimensions, views and members are
 * imported into.
 */
public class ModelImportContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long modelId;

    public ModelImportContext(long modelId) {
        this.modelId = modelId;
    }

    public long getModelId() {
        return modelId;
    }
}
