package kd.epm.epbs.common.enums.model;

/**
 * How a dimension or field came into a business model or domain (createtype): picked from the model's
 * dimensions, a dimension created from the editor, inherited from the business domain, added for
 * consolidation, or a field of the model's own.
 */
public enum BizModelCreateTypeEnum {
    SELECTDIM("1"),
    ADDDMIN("2"),
    BUSINESSDIM("3"),
    CONSOLIDATION("4"),
    NEW_FIELD("5");

    private final String value;

    BizModelCreateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
