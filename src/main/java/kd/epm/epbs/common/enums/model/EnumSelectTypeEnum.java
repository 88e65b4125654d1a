package kd.epm.epbs.common.enums.model;

/**
 * How an enum's values are picked: from an F7 or from a drop-down.
 */
public enum EnumSelectTypeEnum {
    F7("1"),
    COMBO("2");

    private final String type;

    EnumSelectTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
