package kd.epm.epbs.common.enums.model;

/**
 * The kinds of business models (epbs_bizmodel.type): a multidimensional model keeps its data in a cube,
 * a relation model in a table; a business domain groups models and the dimensions they inherit.
 */
public enum BizModelTypeEnum {
    MUITL("1"),
    RELATION("2"),
    DOMAIN("0");

    private final String value;

    BizModelTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The kind of this value; null for an unknown one. */
    public static BizModelTypeEnum getBizModelType(String value) {
        for (BizModelTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    public boolean isMuitlModel() {
        return this == MUITL;
    }

    public boolean isRelationModel() {
        return this == RELATION;
    }

    /** Whether this is a data model (multidimensional or relation), not a domain. */
    public boolean isBizModel() {
        return this == MUITL || this == RELATION;
    }
}
