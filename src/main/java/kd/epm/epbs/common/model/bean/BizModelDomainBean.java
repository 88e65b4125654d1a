package kd.epm.epbs.common.model.bean;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A business domain of a model (epbs_businessdomain): whether its models consolidate, the dimensions it
 * uses and the views it takes of each.
 */
public class BizModelDomainBean implements Serializable {
    private final String name;
    private final boolean consolidation;
    private final Set<Long> dimensions = new LinkedHashSet<>();
    private final Map<Long, List<Long>> dimViewIds = new LinkedHashMap<>();

    public BizModelDomainBean(String name) {
        this(name, false);
    }

    public BizModelDomainBean(String name, boolean consolidation) {
        this.name = name;
        this.consolidation = consolidation;
    }

    public String getName() {
        return name;
    }

    /** Whether the domain's models consolidate (by an entity view group that consolidates). */
    public boolean isConsolidation() {
        return consolidation;
    }

    public Set<Long> getDimensions() {
        return dimensions;
    }

    /** The views the domain takes of a dimension, in their order; null when the domain does not use it. */
    public List<Long> getDimViewIds(long dimensionId) {
        return dimViewIds.get(dimensionId);
    }

    /** The views of each dimension of the domain, by dimension id. */
    public Map<Long, List<Long>> getDimViewIdMap() {
        return dimViewIds;
    }
}
