package kd.epm.epbs.common.enums;

/**
 * What an administrator of a model is (epbs_model_admin.type): its creator, who may hand the creator
 * right on, or one of its managers.
 */
public enum ModelAdminTypeEnum {
    CREATOR("1"),
    MANAGER("2");

    private final String type;

    ModelAdminTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
