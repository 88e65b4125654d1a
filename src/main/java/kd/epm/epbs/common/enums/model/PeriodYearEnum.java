package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Which year a period's start or end date falls in, relative to the fiscal year: the one before, the
 * same, or the one after.
 */
public enum PeriodYearEnum {
    LAST("-1", new MultiLangEnumBridge("上年", "PeriodYearEnum_0", "epm-epbs-common")),
    CURRENT("0", new MultiLangEnumBridge("本年", "PeriodYearEnum_1", "epm-epbs-common")),
    NEXT("1", new MultiLangEnumBridge("下年", "PeriodYearEnum_2", "epm-epbs-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    PeriodYearEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    /** The constant of this value; null for an unknown one. */
    public static PeriodYearEnum get(String value) {
        for (PeriodYearEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
