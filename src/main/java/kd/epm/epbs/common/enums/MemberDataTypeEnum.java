package kd.epm.epbs.common.enums;

/**
 * The data type of a member's values: currency and plain numbers are aggregated (and may be calculated);
 * text and enum values are not.
 */
public enum MemberDataTypeEnum {
    CURRENCY("1", new MultiLangEnumBridge("货币", "MemberDataTypeEnum_0", "epm-epbs-common")),
    DEFAULT("2", new MultiLangEnumBridge("数值", "MemberDataTypeEnum_1", "epm-epbs-common")),
    TEXT("3", new MultiLangEnumBridge("文本", "MemberDataTypeEnum_2", "epm-epbs-common")),
    ENUM("4", new MultiLangEnumBridge("枚举", "MemberDataTypeEnum_3", "epm-epbs-common"));

    private final String code;
    private final MultiLangEnumBridge name;

    MemberDataTypeEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    /** Whether values of this data type are numbers that aggregate, so they may be stored or calculated. */
    public static boolean isDyCalc(String code) {
        return CURRENCY.code.equals(code) || DEFAULT.code.equals(code);
    }

    /** The data type of this code; null for an unknown one. */
    public static MemberDataTypeEnum getByCode(String code) {
        for (MemberDataTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
