package kd.epm.epbs.business.bd.manage.f7dy.entity;

import java.io.Serializable;

/**
 * A field of a base-data object whose values an F7 offers: the object, the field's name and number (as
 * the object shows it), and whether it is one of the object's custom fields.
 */
public class FieldF7DyInfo implements Serializable {
    private Long objectId;
    private String objectName;
    private String fieldName;
    private String fieldNumber;
    private String showFieldNumber;
    private Boolean isCustom = Boolean.FALSE;

    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getShowFieldNumber() {
        return showFieldNumber;
    }

    public void setShowFieldNumber(String showFieldNumber) {
        this.showFieldNumber = showFieldNumber;
    }

    public Boolean getIsCustom() {
        return isCustom;
    }

    public void setIsCustom(Boolean isCustom) {
        this.isCustom = isCustom;
    }
}
