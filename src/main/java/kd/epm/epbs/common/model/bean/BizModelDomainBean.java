package kd.epm.epbs.common.model.bean;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A business domain of a model (epbs_businessdomain) and the dimensions it uses.
 */
public class BizModelDomainBean implements Serializable {
    private final String name;
    private final Set<Long> dimensions = new LinkedHashSet<>();

    public BizModelDomainBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Set<Long> getDimensions() {
        return dimensions;
    }
}
