package kd.epm.epbs.common.enums;

/**
 * Whom a data role of its own belongs to (epbs_dataperm_role.type; "0" is a shared role): a user or a
 * user group. The lower-cased name is the role's field holding that user or group.
 */
public enum ModelUserTypeEnum {
    USER("1"),
    USERGROUP("2");

    private final String val;

    ModelUserTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /** The kind of this value; null for any other. */
    public static ModelUserTypeEnum indexOfVal(String val) {
        for (ModelUserTypeEnum value : values()) {
            if (value.val.equals(val)) {
                return value;
            }
        }
        return null;
    }
}
