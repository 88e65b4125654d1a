package kd.epm.epbs.common.enums;

/**
 * What an administrator administers: a model (record of epbs_model) or an app (record of
 * bos_devportal_bizapp). The value is kept in epbs_model_admin.admintype.
 */
public enum BizAdminTypeEnum {
    EPBS_MODEL("1", "epbs_model"),
    EPBS_APPTYPE("2", "bos_devportal_bizapp");

    private final String value;
    private final String formId;

    BizAdminTypeEnum(String value, String formId) {
        this.value = value;
        this.formId = formId;
    }

    public String getValue() {
        return value;
    }

    public String getFormId() {
        return formId;
    }

    /** The type of this value; models for none or an unknown one. */
    public static BizAdminTypeEnum getByType(String value) {
        for (BizAdminTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return EPBS_MODEL;
    }
}
