package kd.epm.epbs.common.enums;

/**
 * What a row of a member range holds, by its type code: a member or a variable. A row of a property or a
 * property value keeps the property's own type code instead.
 */
public enum RangeF7PropertyCataEnum {
    MEMBER("1"),
    VARIABLE("3");

    private final String index;

    RangeF7PropertyCataEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /** The category of this type code; null for a property's row. */
    public static RangeF7PropertyCataEnum of(String type) {
        for (RangeF7PropertyCataEnum e : values()) {
            if (e.index.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
