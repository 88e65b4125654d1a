/*
 * Maps the strings "1" to "31" to day constants, each with a localized label such as 1日, and finds
 * a constant from its string. Each constant's string and label are fixed when it is built. get
 * scans all constants in declaration order, so a lookup matches only the exact text.
 */
package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * The days of a month, "1" to "31".
 */
public enum DayEnum {
    /**
     * Each bridge's arguments follow the ResManager.loadKDString form used elsewhere: a default
     * text, a resource key whose suffix is the day number (DayEnum_1 for D1), and the resource
     * project.
     */
    D1("1", new MultiLangEnumBridge("1日", "DayEnum_1", "epm-epbs-common")),
    D2("2", new MultiLangEnumBridge("2日", "DayEnum_2", "epm-epbs-common")),
    D3("3", new MultiLangEnumBridge("3日", "DayEnum_3", "epm-epbs-common")),
    D4("4", new MultiLangEnumBridge("4日", "DayEnum_4", "epm-epbs-common")),
    D5("5", new MultiLangEnumBridge("5日", "DayEnum_5", "epm-epbs-common")),
    D6("6", new MultiLangEnumBridge("6日", "DayEnum_6", "epm-epbs-common")),
    D7("7", new MultiLangEnumBridge("7日", "DayEnum_7", "epm-epbs-common")),
    D8("8", new MultiLangEnumBridge("8日", "DayEnum_8", "epm-epbs-common")),
    D9("9", new MultiLangEnumBridge("9日", "DayEnum_9", "epm-epbs-common")),
    D10("10", new MultiLangEnumBridge("10日", "DayEnum_10", "epm-epbs-common")),
    D11("11", new MultiLangEnumBridge("11日", "DayEnum_11", "epm-epbs-common")),
    D12("12", new MultiLangEnumBridge("12日", "DayEnum_12", "epm-epbs-common")),
    D13("13", new MultiLangEnumBridge("13日", "DayEnum_13", "epm-epbs-common")),
    D14("14", new MultiLangEnumBridge("14日", "DayEnum_14", "epm-epbs-common")),
    D15("15", new MultiLangEnumBridge("15日", "DayEnum_15", "epm-epbs-common")),
    D16("16", new MultiLangEnumBridge("16日", "DayEnum_16", "epm-epbs-common")),
    D17("17", new MultiLangEnumBridge("17日", "DayEnum_17", "epm-epbs-common")),
    D18("18", new MultiLangEnumBridge("18日", "DayEnum_18", "epm-epbs-common")),
    D19("19", new MultiLangEnumBridge("19日", "DayEnum_19", "epm-epbs-common")),
    D20("20", new MultiLangEnumBridge("20日", "DayEnum_20", "epm-epbs-common")),
    D21("21", new MultiLangEnumBridge("21日", "DayEnum_21", "epm-epbs-common")),
    D22("22", new MultiLangEnumBridge("22日", "DayEnum_22", "epm-epbs-common")),
    D23("23", new MultiLangEnumBridge("23日", "DayEnum_23", "epm-epbs-common")),
    D24("24", new MultiLangEnumBridge("24日", "DayEnum_24", "epm-epbs-common")),
    D25("25", new MultiLangEnumBridge("25日", "DayEnum_25", "epm-epbs-common")),
    D26("26", new MultiLangEnumBridge("26日", "DayEnum_26", "epm-epbs-common")),
    D27("27", new MultiLangEnumBridge("27日", "DayEnum_27", "epm-epbs-common")),
    D28("28", new MultiLangEnumBridge("28日", "DayEnum_28", "epm-epbs-common")),
    D29("29", new MultiLangEnumBridge("29日", "DayEnum_29", "epm-epbs-common")),
    D30("30", new MultiLangEnumBridge("30日", "DayEnum_30", "epm-epbs-common")),
    /**
     * Nothing here ties a day to a month, so D31 exists whatever month it is used with.
     */
    D31("31", new MultiLangEnumBridge("31日", "DayEnum_31", "epm-epbs-common"));

    /**
     * The day as text without a leading zero; get matches on this exact string.
     */
    private final String value;
    private final MultiLangEnumBridge bridge;

    DayEnum(String value, MultiLangEnumBridge bridge) {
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
    public static DayEnum get(String value) {
        // values() returns a fresh copy of the 31 constants, so each call walks them one by one;
        // get("7") stops at D7, while get("07") or get(" 7") match nothing.
        for (DayEnum e : values()) {
            // equals is called on the constant's own value, so a null argument compares false and
            // reaches the null return instead of throwing.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
