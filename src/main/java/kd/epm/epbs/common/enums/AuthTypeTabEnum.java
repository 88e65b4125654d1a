package kd.epm.epbs.common.enums;

/**
 * The tabs of an authorization set. Each preset business set (epbs_auth_bizset) has a tab of its own,
 * found by the set's id; any other business set is a business tab (BIZ). The lower-cased name followed by
 * "text" is the grid column that shows a tab's rows.
 */
public enum AuthTypeTabEnum {
    BIZ(0L, AuthTypeEnum.BIZ, new MultiLangEnumBridge("业务授权", "AuthTypeTabEnum_0", "epm-epbs-common")),
    SINGLE_DIM(1L, AuthTypeEnum.DIM, new MultiLangEnumBridge("单维度授权", "AuthTypeTabEnum_1", "epm-epbs-common")),
    Multi_DIM(2L, AuthTypeEnum.DIM, new MultiLangEnumBridge("维度组合授权", "AuthTypeTabEnum_2", "epm-epbs-common")),
    ADMIN_DIM(3L, AuthTypeEnum.ADMIN, new MultiLangEnumBridge("维度管理权", "AuthTypeTabEnum_3", "epm-epbs-common")),
    ADMIN_BIZ(4L, AuthTypeEnum.ADMIN, new MultiLangEnumBridge("业务管理权", "AuthTypeTabEnum_4", "epm-epbs-common")),
    REFMODEL(5L, AuthTypeEnum.REF_MODEL, new MultiLangEnumBridge("引用模型", "AuthTypeTabEnum_5", "epm-epbs-common"));

    private final long bizId;
    private final AuthTypeEnum authType;
    private final MultiLangEnumBridge desc;

    AuthTypeTabEnum(long bizId, AuthTypeEnum authType, MultiLangEnumBridge desc) {
        this.bizId = bizId;
        this.authType = authType;
        this.desc = desc;
    }

    /** The id of the preset business set of the tab (0 for the business tab, which any other set is). */
    public long getBizId() {
        return bizId;
    }

    public AuthTypeEnum getAuthType() {
        return authType;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    /** The tab of a business set: the preset tab of that id, else the business tab. */
    public static AuthTypeTabEnum indexofBizAuthId(long bizId) {
        for (AuthTypeTabEnum value : values()) {
            if (value.bizId == bizId && value != BIZ) {
                return value;
            }
        }
        return BIZ;
    }
}
