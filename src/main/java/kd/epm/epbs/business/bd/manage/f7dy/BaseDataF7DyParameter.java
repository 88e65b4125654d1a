package kd.epm.epbs.business.bd.manage.f7dy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.manage.BaseDataInfoBean;
import kd.epm.epbs.business.bd.manage.BaseDataServiceHelper;
import kd.epm.epbs.business.bd.manage.ManageHelper;
import kd.epm.epbs.business.bd.manage.f7dy.entity.FieldF7DyInfo;
import kd.epm.epbs.common.enums.BaseDataF7TypeEnum;

/**
 * How the base-data value F7 opens: the object whose values it offers (and, optionally, one field of it
 * whose values are offered), single or multiple choice, whether a choice is required. check() finds
 * where the values are: the entity and its number field.
 */
public class BaseDataF7DyParameter {
    private BaseDataF7TypeEnum type;
    private boolean multiSelect = true;
    private boolean mustSelected;
    private Long objectId;
    private FieldF7DyInfo fieldF7DyInfo;
    private BaseDataInfoBean baseDataInfo;
    private String numberField;

    public void check() {
        if (objectId == null) {
            throw new KDBizException("base-data value F7 parameter without an object");
        }
        baseDataInfo = BaseDataServiceHelper.getBaseDataInfo(objectId);
        numberField = baseDataInfo.getSrcNumberField();
        if (fieldF7DyInfo != null) {
            numberField = fieldF7DyInfo.getIsCustom() ? customSlot() : sourceNumber();
        }
    }

    /** The source field of the object's field of this number. */
    private String sourceNumber() {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_basedataobject", "entryentity.sourcenumber",
                new QFilter("id", "=", objectId).and("entryentity.znumber", "=", fieldF7DyInfo.getFieldNumber()).toArray());
        return row == null ? null : row.getString("entryentity.sourcenumber");
    }

    /** The column of epbs_basedata that keeps the object's custom field of this number. */
    private String customSlot() {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_basedataobject", "centryentity.id",
                new QFilter("id", "=", objectId).and("centryentity.cnumber", "=", fieldF7DyInfo.getFieldNumber()).toArray());
        return row == null ? null : ManageHelper.getSlot(row.getLong("centryentity.id"));
    }

    /** The entity the values are rows of: epbs_basedata for a custom field. */
    public String getEntityName() {
        return fieldF7DyInfo != null && fieldF7DyInfo.getIsCustom() ? "epbs_basedata" : baseDataInfo == null ? null : baseDataInfo.getEntityName();
    }

    public String getNumberField() {
        return numberField;
    }

    public BaseDataF7TypeEnum getType() {
        return type;
    }

    public void setType(BaseDataF7TypeEnum type) {
        this.type = type;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isMustSelected() {
        return mustSelected;
    }

    public void setMustSelected(boolean mustSelected) {
        this.mustSelected = mustSelected;
    }

    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    public FieldF7DyInfo getFieldF7DyInfo() {
        return fieldF7DyInfo;
    }

    public void setFieldF7DyInfo(FieldF7DyInfo fieldF7DyInfo) {
        this.fieldF7DyInfo = fieldF7DyInfo;
    }

    public BaseDataInfoBean getBaseDataInfo() {
        return baseDataInfo;
    }

    public void setBaseDataInfo(BaseDataInfoBean baseDataInfo) {
        this.baseDataInfo = baseDataInfo;
    }
}
