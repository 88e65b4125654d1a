package kd.epm.epbs.common.enums.model;

/**
 * Who may use a custom property: every business model (common) or one business model or domain.
 */
public enum PropScopeEnum {
    COMMOM("1"),
    PRIVATE("2");

    private final String value;

    PropScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
