/*
 * Holds the model, dimension and view ids that identify which dimension member tree to build, on
 * top of the generic dynamic tree context.
 */
package kd.epm.epbs.formplugin.model;

import kd.epm.epbs.common.tree.DynamicTreeContext;

public class DimMemTreeContext extends DynamicTreeContext {

    private long modelId;

    private long dimensionId;

    private long viewId;

    public DimMemTreeContext(String baseEntityId) {
        super(baseEntityId);
    }

    /**
     * Passes no base entity id. The ids are fixed here and stay 0 when the other constructor is
     * used.
     */
    public DimMemTreeContext(long modelId, long dimensionId, long viewId) {
        super(null);
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.viewId = viewId;
    }

    public long getModelId() {
        return modelId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public long getViewId() {
        return viewId;
    }
}
