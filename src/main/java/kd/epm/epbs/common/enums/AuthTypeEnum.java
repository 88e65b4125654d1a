package kd.epm.epbs.common.enums;

import java.util.Locale;

/**
 * Kinds of authorization: use of dimension members, business records, administration and referenced
 * models. The type is kept in epbs_auth_set.authtype (as text) and in the codes of epbs_auth_bizset.type
 * (",1,2,"); the key, the lower-cased name, names the tabs of the kind.
 */
public enum AuthTypeEnum {
    DIM((byte) 1, new MultiLangEnumBridge("维度授权", "AuthTypeEnum_0", "epm-epbs-common")),
    BIZ((byte) 2, new MultiLangEnumBridge("业务授权", "AuthTypeEnum_1", "epm-epbs-common")),
    ADMIN((byte) 3, new MultiLangEnumBridge("管理权授权", "AuthTypeEnum_2", "epm-epbs-common")),
    REF_MODEL((byte) 4, new MultiLangEnumBridge("引用模型授权", "AuthTypeEnum_3", "epm-epbs-common"));

    private final byte type;
    private final MultiLangEnumBridge desc;

    AuthTypeEnum(byte type, MultiLangEnumBridge desc) {
        this.type = type;
        this.desc = desc;
    }

    public byte getType() {
        return type;
    }

    public String getKey() {
        return name().toLowerCase(Locale.ENGLISH);
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    /** The kind of this type; null for an unknown one. */
    public static AuthTypeEnum indexof(byte type) {
        for (AuthTypeEnum value : values()) {
            if (value.type == type) {
                return value;
            }
        }
        return null;
    }
}
