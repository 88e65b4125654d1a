package kd.epm.epbs.common.enums;

/**
 * Where a data source keeps its data: a multidimensional database (MDD), its extended kind (MDDX) or a
 * relational database.
 */
public enum DataSourceTypeEnum {
    MDD("MDD"),
    MDDX("MDDX"),
    RELATION("RELATION");

    private final String number;

    DataSourceTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The type of this number; null for an unknown one. */
    public static DataSourceTypeEnum getDataSourceType(String number) {
        for (DataSourceTypeEnum t : values()) {
            if (t.number.equals(number)) {
                return t;
            }
        }
        return null;
    }
}
