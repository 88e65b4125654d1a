package kd.epm.epbs.common.enums.model;

/**
 * The data type of an enum (epbs_enum_item) and of its values: decimal numbers, numbers with six
 * decimals, text or dates. Only text values may form a tree (have a parent).
 */
public enum EnumManDataTypeEnum {
    DOUBLE("1"),
    DECIMAL("2"),
    TXT("3"),
    DATE("4");

    /** The code kept in the datatype fields. */
    public final String index;

    EnumManDataTypeEnum(String index) {
        this.index = index;
    }

    public String getOIndex() {
        return index;
    }
}
