package kd.epm.epbs.common.cache.model;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.bean.BaseModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * One model as reports read it: the model and its dimensions, read from the store when asked for.
 */
public class ModelCache {
    private final long modelId;

    public ModelCache(long modelId) {
        this.modelId = modelId;
    }

    /** The model; an empty bean (no number, no app) when there is none. */
    public BaseModelBean getModel() {
        return EpbsModelCacheHelper.getModel(modelId);
    }

    /** The model's dimensions in their order. */
    public List<Dimension> getDimensionList() {
        EpbsModelCache cache = EpbsModelCacheHelper.get(modelId);
        List<Dimension> list = new ArrayList<>();
        for (DimensionBean d : cache.getDimensionMap().values()) {
            list.add(new Dimension(d.getId(), d.getNumber(), d.getNameString(),
                    d.getDimType() == null ? null : d.getDimType().getMemberTreemodel()));
        }
        return list;
    }
}
