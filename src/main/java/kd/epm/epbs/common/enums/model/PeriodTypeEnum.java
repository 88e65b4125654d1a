package kd.epm.epbs.common.enums.model;

/**
 * How a period view divides the year: by natural months or by custom dates.
 */
public enum PeriodTypeEnum {
    NATURAL("1"),
    CUSTOM("2");

    private final String value;

    PeriodTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
