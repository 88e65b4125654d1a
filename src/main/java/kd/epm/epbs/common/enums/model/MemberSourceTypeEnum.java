package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * How a member came into its dimension (the member's field sourcetype): SYSIMPORT for a member the member
 * import brought in from another view or from a base-data object.
 */
public enum MemberSourceTypeEnum {
    SYSIMPORT("3", new MultiLangEnumBridge("系统引入", "MemberSourceTypeEnum_0", "epm-epbs-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    MemberSourceTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
}
