package kd.epm.epbs.common.model.bean.relation;

/**
 * What a field of a business model refers to (epbs_relationmodelentity.type): a dimension of the
 * model, another business model, the values of a base data object, or nothing (a plain field).
 */
public enum RelationTypeEnum {
    NOTHING("0"),
    DIMLIB("1"),
    MODEL("2"),
    BASICDATA("3");

    private final String type;

    RelationTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The kind of this value; null for an unknown one. */
    public static RelationTypeEnum getRelationType(String type) {
        for (RelationTypeEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
