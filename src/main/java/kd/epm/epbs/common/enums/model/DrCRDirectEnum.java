package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * The debit/credit direction of an account: none, or debit adds and credit subtracts. The index is the
 * value of the member's "drcrdirect" combo.
 */
public enum DrCRDirectEnum {
    NONE("0", new MultiLangEnumBridge("无", "DrCRDirectEnum_0", "epm-epbs-common")),
    BORROW_PLUS_lOAN_MINUS("1", new MultiLangEnumBridge("借加贷减", "DrCRDirectEnum_1", "epm-epbs-common"));

    private final String index;
    private final MultiLangEnumBridge name;

    DrCRDirectEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }

    /** The direction of this index; null for an unknown one. */
    public static DrCRDirectEnum get(String index) {
        for (DrCRDirectEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
