package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * How a member adds into its parent: plus, minus, times, divided by, or not at all (skip).
 */
public enum AggoprtEnum {
    ADD("+", new MultiLangEnumBridge("加", "AggoprtEnum_0", "epm-epbs-common")),
    SUBTRACT("-", new MultiLangEnumBridge("减", "AggoprtEnum_1", "epm-epbs-common")),
    MULTIPLY("*", new MultiLangEnumBridge("乘", "AggoprtEnum_2", "epm-epbs-common")),
    DIVIDE("/", new MultiLangEnumBridge("除", "AggoprtEnum_3", "epm-epbs-common")),
    SKIP("~", new MultiLangEnumBridge("忽略", "AggoprtEnum_4", "epm-epbs-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    AggoprtEnum(String value, MultiLangEnumBridge name) {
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
    public static AggoprtEnum getAggport(String value) {
        for (AggoprtEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
