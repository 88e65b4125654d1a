package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Where the member import takes its members from: the members of another view of the dimension, or the
 * values of a base-data object.
 */
public enum ImportTypeEnum {
    VIEW("1", new MultiLangEnumBridge("视图", "ImportTypeEnum_0", "epm-epbs-common")),
    BASEDATA("2", new MultiLangEnumBridge("基础资料", "ImportTypeEnum_1", "epm-epbs-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    ImportTypeEnum(String value, MultiLangEnumBridge name) {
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
