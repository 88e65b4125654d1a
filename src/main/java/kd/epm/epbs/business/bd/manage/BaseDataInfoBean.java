package kd.epm.epbs.business.bd.manage;

import java.io.Serializable;

/**
 * Where the values of a base-data object are: the entity, its number and name fields, the object's type.
 */
public class BaseDataInfoBean implements Serializable {
    private Long objectId;
    private String baseDataType;
    private String entityName;
    private String srcNumberField;
    private String srcNameField;

    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    public String getBaseDataType() {
        return baseDataType;
    }

    public void setBaseDataType(String baseDataType) {
        this.baseDataType = baseDataType;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSrcNumberField() {
        return srcNumberField;
    }

    public void setSrcNumberField(String srcNumberField) {
        this.srcNumberField = srcNumberField;
    }

    public String getSrcNameField() {
        return srcNameField;
    }

    public void setSrcNameField(String srcNameField) {
        this.srcNameField = srcNameField;
    }
}
