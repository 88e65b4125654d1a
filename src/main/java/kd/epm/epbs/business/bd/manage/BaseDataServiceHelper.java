package kd.epm.epbs.business.bd.manage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.BaseDataTypeEnum;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * The values of base-data objects.
 */
public class BaseDataServiceHelper {
    /**
     * The rows of the entity that are values of the object: for a custom object its own rows of
     * epbs_basedata, otherwise the rows its saved filter rule keeps.
     */
    public static QFBuilder getBaseDataQFlter(Long objectId, String baseDataType, String entityName) {
        QFBuilder builder = new QFBuilder();
        if (BaseDataTypeEnum.CUSTOM.eqScene(baseDataType)) {
            return builder.add("objectid", "=", objectId);
        }
        DynamicObject object = QueryServiceHelper.queryOne("epbs_basedataobject", "filterrule", new QFilter("id", "=", objectId).toArray());
        return builder.add(object == null ? null : ManageHelper.getRuleFilter(object.getString("filterrule")));
    }

    /**
     * What the object's values are: its entity, the fields flagged as number, name, parent and the one the
     * parent refers to (the entity's primary key when the object has a parent field and flags none), the
     * object's name and type.
     */
    public static BaseDataInfoBean getBaseDataInfo(Long objectId) {
        DynamicObject object = QueryServiceHelper.queryOne("epbs_basedataobject", "name,type,valuesource", new QFilter("id", "=", objectId).toArray());
        BaseDataInfoBean info = new BaseDataInfoBean();
        info.setObjectId(objectId);
        if (object == null) {
            return info;
        }
        info.setName(object.getString("name"));
        String type = object.getString("type");
        info.setBaseDataType(type);
        info.setEntityName(BaseDataTypeEnum.DATABASE.eqScene(type) ? object.getString("valuesource")
                : BaseDataTypeEnum.ASSISTANTDATA.eqScene(type) ? "bos_assistantdata_detail" : "epbs_basedata");
        for (DynamicObject row : QueryServiceHelper.query("epbs_basedataobject",
                "entryentity.sourcenumber,entryentity.isnumber,entryentity.isname,entryentity.isparent,entryentity.isrefparent",
                new QFilter("id", "=", objectId).toArray())) {
            String field = row.getString("entryentity.sourcenumber");
            if (row.getBoolean("entryentity.isnumber")) {
                info.setSrcNumberField(field);
            }
            if (row.getBoolean("entryentity.isname")) {
                info.setSrcNameField(field);
            }
            if (row.getBoolean("entryentity.isparent")) {
                info.setSrcParentField(field);
            }
            if (row.getBoolean("entryentity.isrefparent")) {
                info.setSrcRefParentField(field);
            }
        }
        for (DynamicObject row : QueryServiceHelper.query("epbs_basedataobject", "centryentity.id,centryentity.cisnumber,centryentity.cisname",
                new QFilter("id", "=", objectId).toArray())) {
            if (row.getBoolean("centryentity.cisnumber")) {
                info.setSrcNumberField(ManageHelper.getSlot(row.getLong("centryentity.id")));
            }
            if (row.getBoolean("centryentity.cisname")) {
                info.setSrcNameField(ManageHelper.getSlot(row.getLong("centryentity.id")));
            }
        }
        if (info.getSrcParentField() != null && info.getSrcRefParentField() == null) {
            info.setSrcRefParentField(MetadataServiceHelper.getDataEntityType(info.getEntityName()).getPrimaryKey().getName());
        }
        return info;
    }
}
