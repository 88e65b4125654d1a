package kd.epm.epbs.common.enums.model;

/**
 * How a dimension of a business model keeps its aggregated data (aggoprttype): stored, or calculated
 * when read. The values are those of the member storage types.
 */
public enum BizModelStorageTypeEnum {
    STORED("1"),
    DYNAMIC_CALC("2");

    private final String value;

    BizModelStorageTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
