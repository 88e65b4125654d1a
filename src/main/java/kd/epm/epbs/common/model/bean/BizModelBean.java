package kd.epm.epbs.common.model.bean;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A business model of a model: the cube (or table) it keeps its data in, whether it is multidimensional,
 * the dimensions it uses and its fields.
 */
public class BizModelBean implements Serializable {
    private final String cube;
    private final boolean multiModel;
    private final Set<Long> dimensions = new LinkedHashSet<>();
    private final Map<Long, BizModelFieldBean> bizModelFieldMap = new LinkedHashMap<>();
    private long id;
    private long modelId;
    private boolean union;
    private boolean extMultiModel;
    private final Set<Long> uniqueCheckFieldIds = new LinkedHashSet<>();

    public BizModelBean(String cube, boolean multiModel) {
        this.cube = cube;
        this.multiModel = multiModel;
    }

    public String getCube() {
        return cube;
    }

    /** Whether the model keeps its data in a cube (a multidimensional model). */
    public boolean isMultiModel() {
        return multiModel;
    }

    public Set<Long> getDimensions() {
        return dimensions;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    /** Whether the model was made from a union (integrated) model. */
    public boolean isUnion() {
        return union;
    }

    public void setUnion(boolean union) {
        this.union = union;
    }

    /** Whether the multidimensional model keeps its plain fields as extended dimensions (MDDX). */
    public boolean isExtMultiModel() {
        return extMultiModel;
    }

    public void setExtMultiModel(boolean extMultiModel) {
        this.extMultiModel = extMultiModel;
    }

    /** The fields of the model by id, in their order. */
    public Map<Long, BizModelFieldBean> getBizModelFieldMap() {
        return bizModelFieldMap;
    }

    /** A field of the model; null when it has none of this id. */
    public BizModelFieldBean getBizModelDim(long fieldId) {
        return bizModelFieldMap.get(fieldId);
    }

    /** The fields whose values together must be unique in the model's data. */
    public Set<Long> getUniqueCheckFieldIds() {
        return uniqueCheckFieldIds;
    }
}
