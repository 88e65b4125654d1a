package kd.epm.epbs.business.bd.manage;

import java.io.Serializable;

/**
 * Where the values of a base-data object are: the entity, its number and name fields, the field that holds
 * a value's parent and the field that parent refers to, the object's name and type.
 */
public class BaseDataInfoBean implements Serializable {
    private Long objectId;
    private String baseDataType;
    private String entityName;
    private String srcNumberField;
    private String srcNameField;
    private String srcParentField;
    private String srcRefParentField;
    private String name;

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

    /** The field of a value that holds its parent; null when the values form no tree. */
    public String getSrcParentField() {
        return srcParentField;
    }

    public void setSrcParentField(String srcParentField) {
        this.srcParentField = srcParentField;
    }

    /** The field of a value that the parent field of its children holds. */
    public String getSrcRefParentField() {
        return srcRefParentField;
    }

    public void setSrcRefParentField(String srcRefParentField) {
        this.srcRefParentField = srcRefParentField;
    }

    /** The object's name. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
