package kd.epm.epbs.common.enums.model;

/**
 * The type of a custom property of members. Enum and dimension properties take their values from a list
 * (enum values of the property's enum, or the values listed on the property for its reference
 * dimension); the others are typed in.
 */
public enum PropTypeEnum {
    TEXT("1", null, null),
    NUMBER("2", null, null),
    TIME("3", null, null),
    ENUM("4", "enumitemid", "epbs_enum_val"),
    DIMENSION("5", "property", "epbs_propertyvalue");

    private final String value;
    private final String propValueMainKey;
    private final String baseEntityId;

    PropTypeEnum(String value, String propValueMainKey, String baseEntityId) {
        this.value = value;
        this.propValueMainKey = propValueMainKey;
        this.baseEntityId = baseEntityId;
    }

    public String getValue() {
        return value;
    }

    /** Whether values are picked from a list. */
    public boolean isHasPropValue() {
        return baseEntityId != null;
    }

    /** The field of the value list that ties a value to its list (the enum, or the property). */
    public String getPropValueMainKey() {
        return propValueMainKey;
    }

    /** The entity of the value list. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The type of this value; null for an unknown one. */
    public static PropTypeEnum getPropTypeEnum(String value) {
        for (PropTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
