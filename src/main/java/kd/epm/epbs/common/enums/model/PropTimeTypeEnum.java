package kd.epm.epbs.common.enums.model;

/**
 * The kind of time a time property holds: a date, or a date and time.
 */
public enum PropTimeTypeEnum {
    DATE("1"),
    DATETIME("2");

    private final String value;

    PropTimeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The constant of this value; null for an unknown one. */
    public static PropTimeTypeEnum get(String value) {
        for (PropTimeTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }

    /** The pattern values of this kind are written in. */
    public String getPattern() {
        return this == DATE ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
    }
}
