/*
 * Maps the strings "1" to "12" to month constants, each with a localized label such as 1月, and
 * finds a constant from its string by scanning the constants in order.
 */
package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * The months of a year, "1" to "12".
 */
public enum MonthEnum {
    /**
     * Resource keys run from MonthEnum_1 to MonthEnum_12, and each key's suffix matches the
     * month's value.
     */
    M1("1", new MultiLangEnumBridge("1月", "MonthEnum_1", "epm-epbs-common")),
    M2("2", new MultiLangEnumBridge("2月", "MonthEnum_2", "epm-epbs-common")),
    M3("3", new MultiLangEnumBridge("3月", "MonthEnum_3", "epm-epbs-common")),
    M4("4", new MultiLangEnumBridge("4月", "MonthEnum_4", "epm-epbs-common")),
    M5("5", new MultiLangEnumBridge("5月", "MonthEnum_5", "epm-epbs-common")),
    M6("6", new MultiLangEnumBridge("6月", "MonthEnum_6", "epm-epbs-common")),
    M7("7", new MultiLangEnumBridge("7月", "MonthEnum_7", "epm-epbs-common")),
    M8("8", new MultiLangEnumBridge("8月", "MonthEnum_8", "epm-epbs-common")),
    M9("9", new MultiLangEnumBridge("9月", "MonthEnum_9", "epm-epbs-common")),
    M10("10", new MultiLangEnumBridge("10月", "MonthEnum_10", "epm-epbs-common")),
    M11("11", new MultiLangEnumBridge("11月", "MonthEnum_11", "epm-epbs-common")),
    M12("12", new MultiLangEnumBridge("12月", "MonthEnum_12", "epm-epbs-common"));

    /**
     * Text without a leading zero; get("3") gives M3 but get("03") gives null.
     */
    private final String value;
    private final MultiLangEnumBridge bridge;

    MonthEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    /** The constant of this value; null for an unknown one. */
    public static MonthEnum get(String value) {
        for (MonthEnum e : values()) {
            // equals is called on the constant's value, so a null argument yields null rather than
            // an exception.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
