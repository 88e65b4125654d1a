package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Whether a member of a view is its own (new) member or a share of a member of another view.
 */
public enum MemberRefTypeEnum {
    ADDNEW("0", new MultiLangEnumBridge("新增", "MemberRefTypeEnum_0", "epm-epbs-common")),
    SHARE("1", new MultiLangEnumBridge("共享", "MemberRefTypeEnum_1", "epm-epbs-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    MemberRefTypeEnum(String value, MultiLangEnumBridge name) {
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
    public static MemberRefTypeEnum get(String value) {
        for (MemberRefTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
