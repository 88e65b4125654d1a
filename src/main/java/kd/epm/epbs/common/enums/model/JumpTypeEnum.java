package kd.epm.epbs.common.enums.model;

/**
 * Where a page was opened from: a business model or a business domain.
 */
public enum JumpTypeEnum {
    BIZ_MODEL("1"),
    BUSS_DOMAIN("2");

    private final String value;

    JumpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
