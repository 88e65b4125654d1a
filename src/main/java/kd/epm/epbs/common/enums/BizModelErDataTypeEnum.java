package kd.epm.epbs.common.enums;

/**
 * The data types of a field of a business model (epbs_relationmodelentity.datatye): text, a number, or
 * a value of an enum.
 */
public enum BizModelErDataTypeEnum {
    STRING("1"),
    NUMBER("2"),
    ENUMTP("3");

    private final String code;

    BizModelErDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The type of this code; null for an unknown one. */
    public static BizModelErDataTypeEnum getBizModelErTypeEnum(String code) {
        for (BizModelErDataTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
