package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

/**
 * A business model of a model: the cube it keeps its data in, and whether it spans several models.
 */
public class BizModelBean implements Serializable {
    private final String cube;
    private final boolean multiModel;

    public BizModelBean(String cube, boolean multiModel) {
        this.cube = cube;
        this.multiModel = multiModel;
    }

    public String getCube() {
        return cube;
    }

    public boolean isMultiModel() {
        return multiModel;
    }
}
