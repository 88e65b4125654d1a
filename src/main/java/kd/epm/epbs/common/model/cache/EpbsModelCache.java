package kd.epm.epbs.common.model.cache;

/**
 * What a page keeps of one model while it works on it.
 */
public class EpbsModelCache {
    private final long modelId;

    public EpbsModelCache(long modelId) {
        this.modelId = modelId;
    }
}
