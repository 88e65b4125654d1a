package kd.epm.epbs.common.model.bean;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A business model of a model: the cube it keeps its data in, whether it spans several models, and the
 * dimensions it uses.
 */
public class BizModelBean implements Serializable {
    private final String cube;
    private final boolean multiModel;
    private final Set<Long> dimensions = new LinkedHashSet<>();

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

    public Set<Long> getDimensions() {
        return dimensions;
    }
}
