package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * How a member keeps its data in the cube: stored, calculated when read, or a label with no data.
 */
public enum MemberStorageTypeEnum {
    STORED("1", new MultiLangEnumBridge("存储", "MemberStorageTypeEnum_0", "epm-epbs-common")),
    DYNAMIC_CALC("2", new MultiLangEnumBridge("动态计算", "MemberStorageTypeEnum_1", "epm-epbs-common")),
    LABEL("3", new MultiLangEnumBridge("标签", "MemberStorageTypeEnum_2", "epm-epbs-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    MemberStorageTypeEnum(String value, MultiLangEnumBridge name) {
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
    public static MemberStorageTypeEnum get(String value) {
        for (MemberStorageTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
