package kd.epm.epbs.common.enums;

/**
 * Where a base-data object takes its values: a base-data entity (database), the assistant data of one
 * group, a model, or fields of its own (custom). The codes are the values of the object's "type" combo.
 */
public enum BaseDataTypeEnum {
    DATABASE("1"),
    ASSISTANTDATA("2"),
    MODEL("3"),
    CUSTOM("4");

    private final String code;

    BaseDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean eqScene(String code) {
        return this.code.equals(code);
    }

    public boolean eq(Object value) {
        return value != null && code.equals(value.toString());
    }

    /** The type of this code; null for an unknown one. */
    public static BaseDataTypeEnum getEnum(String code) {
        for (BaseDataTypeEnum t : values()) {
            if (t.code.equals(code)) {
                return t;
            }
        }
        return null;
    }
}
