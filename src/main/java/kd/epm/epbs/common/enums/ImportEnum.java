package kd.epm.epbs.common.enums;

/**
 * How an Excel import treats records that already exist: add new records only (an existing number is
 * an error), or add new records and update the existing ones. The index is the value of the import
 * page's radio group "radiogroupfield".
 */
public enum ImportEnum {
    IMPORTTYPE_NEW("1", new MultiLangEnumBridge("仅新增", "ImportEnum_0", "epm-epbs-common")),
    IMPORTTYPE_ADDANDUPADTA("2", new MultiLangEnumBridge("新增并更新", "ImportEnum_1", "epm-epbs-common"));

    private final String index;
    private final MultiLangEnumBridge name;

    ImportEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }
}
