package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;

/**
 * How a field of a multidimensional model is kept in its cube (mddimtype): as a normal dimension (a
 * field of a dimension or another model, and metrics), or as an extended dimension (the model's other
 * fields, which carry text and are never calculated when read).
 */
public enum MDDimTypeEnum {
    NORMAL("1"),
    EXDEND("2");

    private final String type;

    MDDimTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The kind of a field of this relation type (RelationTypeEnum value), a metric or not. */
    public static MDDimTypeEnum getMDDimTypeEnum(String relationType, Boolean isMetric) {
        if (RelationTypeEnum.DIMLIB.getType().equals(relationType) || RelationTypeEnum.MODEL.getType().equals(relationType)
                || Boolean.TRUE.equals(isMetric)) {
            return NORMAL;
        }
        return EXDEND;
    }
}
