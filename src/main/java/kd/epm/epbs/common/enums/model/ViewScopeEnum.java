package kd.epm.epbs.common.enums.model;

/**
 * Who may use a view: every business model (common) or one business model or domain.
 */
public enum ViewScopeEnum {
    COMMOM("1"),
    PRIVATE("2");

    private final String value;

    ViewScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
