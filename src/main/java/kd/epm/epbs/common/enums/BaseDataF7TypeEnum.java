package kd.epm.epbs.common.enums;

/**
 * What a base-data F7 offers: the base-data objects of the catalog, or the values of one object.
 */
public enum BaseDataF7TypeEnum {
    CATALOG(new MultiLangEnumBridge("基础资料", "BaseDataF7TypeEnum_0", "epm-epbs-common")),
    DATABASE(new MultiLangEnumBridge("基础资料值", "BaseDataF7TypeEnum_1", "epm-epbs-common"));

    private final MultiLangEnumBridge name;

    BaseDataF7TypeEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getName() {
        return name.loadKDString();
    }
}
