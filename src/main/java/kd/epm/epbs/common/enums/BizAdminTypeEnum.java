package kd.epm.epbs.common.enums;

/**
 * What an administrator administers: a model (record of epbs_model) or an app type. The value is kept in
 * epbs_model_admin.admintype.
 */
public enum BizAdminTypeEnum {
    EPBS_MODEL("1", "epbs_model"),
    EPBS_APPTYPE("2", "epbs_apptype");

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
}
