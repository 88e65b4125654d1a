/*
 * Builds dynamic property fields for a member form, then loads and saves their values. initPropNew
 * queries the property definitions of a dimension and keeps those whose ids are in the model and
 * view list. It turns each one into a form field through getField, which also records the
 * generated field key and its definition in propKeyMap. getEntityType, setPropValue and saveProp
 * each loop over that shared map. They only handle properties whose keys were put there earlier,
 * so the map must be filled before the entity type is built and before values are read or written.
 */
package kd.epm.epbs.formplugin.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.prop.PropServiceHelper;
import kd.epm.epbs.common.enums.model.EnumSelectTypeEnum;
import kd.epm.epbs.common.enums.model.PropTimeTypeEnum;
import kd.epm.epbs.common.enums.model.PropTypeEnum;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.model.prop.vo.PropertyVo;

public class MemberPropFieldHelper {
    /**
     * Every generated field key starts with this prefix, followed by the lowercased type name and
     * the lowercased property number.
     */
    public static final String PROP_PREFIX = "prop_";


    /**
     * Reads the columns selected by the query in initPropNew, so any new column used here must
     * also be added to that select list.
     */
    public static PropertyVo buildPropertyVo(DynamicObject dynamicObject) {
        PropertyVo propertyVo = new PropertyVo();
        propertyVo.setNumber(dynamicObject.getString("number"));
        propertyVo.setName(dynamicObject.getString("name"));
        propertyVo.setScope(dynamicObject.getString("scope"));
        propertyVo.setType(dynamicObject.getString("datatype"));
        propertyVo.setBasedataId(dynamicObject.getLong("basedata"));
        propertyVo.setEnumId(dynamicObject.getLong("enum"));
        propertyVo.setRefdimensionId(dynamicObject.getLong("refdimension"));
        propertyVo.setTimetype(dynamicObject.getString("timetype"));
        propertyVo.setId(dynamicObject.getLong("id"));
        return propertyVo;
    }

    /**
     * Puts one field per allowed definition into a single fieldset panel. It then replaces the
     * panel's control metadata and refreshes it, and registers each field key as a click listener.
     */
    public static void initPropNew(BaseMemberFormPlugin formPlugin ,Long modelId , Long dimensionId, Long viewId, Map<String, PropertyVo> propKeyMap) {
        String propAp = "commonproppanelap";
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey(propAp);
        fieldsetpanelap.setGrow(0);
        QFilter qFilter = new QFilter("dimension", QCP.equals, dimensionId);
        // Sorting by createtime ascending makes the fields appear in the order the definitions
        // were created.
        DynamicObjectCollection propDys = QueryServiceHelper.query(formPlugin.getMetaDataEntity(formPlugin.getView(),"epbs_propertydefined"),
                "id,number,name,scope,datatype,enum,basedata,refdimension,timetype",qFilter.toArray(), "createtime asc");
        List<Long> idlist = PropServiceHelper.getPropsIdList(modelId,viewId);
        // Keeps only definitions whose id appears in the model/view id list, and keeps the query
        // order.
        DynamicObjectCollection newPropDys = filterDynamicObjectCollection(propDys, idlist);
        for (DynamicObject dynamicObject : newPropDys) {
            PropertyVo propertyVo = buildPropertyVo(dynamicObject);

            EntryFieldAp propFieldAp = new EntryFieldAp();
            propFieldAp.setName(new LocaleString(propertyVo.getName()));

            // A DATE time type shows the date only; any other time type shows date and time to the
            // second.
            if (PropTypeEnum.TIME.getValue().equals(propertyVo.getType())) {
                if (PropTimeTypeEnum.DATE.getValue().equals(propertyVo.getTimetype())) {
                    propFieldAp.setDisplayFormatString("yyyy-MM-dd");
                } else {
                    propFieldAp.setDisplayFormatString("yyyy-MM-dd HH:mm:ss");
                }
            }
            // getField also adds the generated key to propKeyMap, which later drives entity
            // registration, loading and saving.
            Field<?> field = getField(modelId, propertyVo, propKeyMap);
            propFieldAp.setKey(field.getKey());
            propFieldAp.setLabelDirection("v");
            propFieldAp.setShowTitle(true);
            propFieldAp.setField(field);
            propFieldAp.setFireUpdEvt(true);
            propFieldAp.setQuickAddNew(false);
            fieldsetpanelap.getItems().add(propFieldAp);
            formPlugin.addClickListeners(new String[]{field.getKey()});
        }
        // The control metadata is replaced before updateView, so the refresh renders the newly
        // built items.
        formPlugin.getView().updateControlMetadata(propAp, fieldsetpanelap.createControl());
        formPlugin.getView().updateView(propAp);
    }

    /**
     * Derives the field key from the type and number. For example, a NUMBER property numbered
     * "Qty" gives "prop_number_qty", and a TIME property of DATE type numbered "Start" gives
     * "prop_time_date_start". The key becomes both the field id and the field key.
     */
    public static Field<?> getField(Long modelId, PropertyVo propertyVo, Map<String, PropertyVo> propKeyMap) {

        PropTypeEnum propTypeEnum = PropTypeEnum.getPropTypeEnum(propertyVo.getType());
        // The number is lowercased, so two numbers that differ only by case produce the same key,
        // and the later map entry replaces the earlier one.
        String number = propertyVo.getNumber().toLowerCase();

        String propKey = PROP_PREFIX + propTypeEnum.name().toLowerCase() + "_" + number;
        PropTimeTypeEnum timePropTypeEnum = null;
        if (propTypeEnum == PropTypeEnum.TIME) {
            String timetype = propertyVo.getTimetype();
            timePropTypeEnum = PropTimeTypeEnum.get(timetype);
            // Time keys also carry the time type, so a date property and a date-time property with
            // the same number get different keys.
            propKey = PROP_PREFIX + propTypeEnum.name().toLowerCase() + "_" + timePropTypeEnum.name().toLowerCase() + "_" + number;
        }
        propKeyMap.put(propKey, propertyVo);

        Field<?> field;
        // Types that report isHasPropValue become basedata reference fields. An ENUM whose enum
        // select type is COMBO also gets display style 1.
        if (propTypeEnum.isHasPropValue()) {
            BasedataField basedataField = new BasedataField();
            basedataField.setViewDetail(false);
            if (propTypeEnum == PropTypeEnum.ENUM) {

                EpbsEnumCache epbsEnumCache = EpbsEnumCacheHelper.get(modelId, propertyVo.getEnumId());
                EnumBean anEnum = epbsEnumCache.getEnum();
                if (anEnum.getSelectType().equals(EnumSelectTypeEnum.COMBO.getType())) {
                    basedataField.setDisplayStyle(1);
                }
            }

            field = basedataField;
        } else if (propTypeEnum == PropTypeEnum.TIME) {
            if (timePropTypeEnum == PropTimeTypeEnum.DATE) {
                field = new DateField();
            } else {
                DateTimeField timeField = new DateTimeField();
                // The date-time field's default value is cleared explicitly.
                timeField.setDefValue(null);
                field = timeField;
            }
        } else if (propTypeEnum == PropTypeEnum.NUMBER) {
            field = new IntegerField();
        } else {
            TextField textField = new TextField();
            textField.setEditStyle(0);
            // Text properties are capped at 255 characters.
            textField.setMaxLength(255);
            field = textField;
        }
        // Id and key both use propKey, which matches the property names registered in
        // registDynamicProps and the keys read in saveProp and setPropValue.
        field.setId(propKey);
        field.setKey(propKey);
        field.setFieldName(propertyVo.getName());
        return field;
    }


    /**
     * 注册属性字段
     *
     * @param newMainType
     */
    public static void registDynamicProps(BaseMemberFormPlugin formPlugin,MainEntityType newMainType, Map<String, PropertyVo> propKeyMap) {
        // Registers one data property per map entry, named by its key, so each field built by
        // getField has a backing property on the entity type.
        for (Map.Entry<String, PropertyVo> entry : propKeyMap.entrySet()) {
            String propKey = entry.getKey();
            PropertyVo propertyVo = entry.getValue();
            String type = propertyVo.getType();
            PropTypeEnum propTypeEnum = PropTypeEnum.getPropTypeEnum(type);
            // A reference type gets a BasedataProp named propKey and a LongProp named propKey plus
            // "_id" that holds the referenced id. Both are dbIgnore, and saveProp reads the "_id"
            // one.
            if (propTypeEnum.isHasPropValue()) {
                BasedataProp basedataProp = new BasedataProp();
                LongProp idprop = new LongProp();
                idprop.setDbIgnore(true);
                idprop.setName(propKey + "_id");
                basedataProp.setName(propKey);
                basedataProp.setBaseEntityId(formPlugin.getMetaDataEntity(formPlugin.getView(), propTypeEnum.getBaseEntityId()));
                basedataProp.setDbIgnore(true);
                basedataProp.setDisplayName(new LocaleString(propertyVo.getName()));
                basedataProp.setAlias("");
                basedataProp.setRefIdProp(idprop);
                basedataProp.setRefIdPropName(idprop.getName());
                // The complex type is looked up with the base entity id set a few lines above, so
                // that assignment must come first.
                basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(basedataProp.getBaseEntityId()));
                // The id property is added to the main type as well as the complex property, so
                // the "_id" value has its own slot.
                newMainType.addProperty((LongProp) basedataProp.getRefIdProp());
                newMainType.registerComplexProperty(basedataProp);
            } else if (PropTypeEnum.TIME == propTypeEnum) {
                if (PropTimeTypeEnum.DATE.getValue().equals(propertyVo.getTimetype())) {
                    DateProp fieldProp = getFieldProp(propertyVo, propKey, DateProp.class);
                    newMainType.registerSimpleProperty(fieldProp);
                } else {
                    DateTimeProp fieldProp = getFieldProp(propertyVo, propKey, DateTimeProp.class);
                    newMainType.registerSimpleProperty(fieldProp);
                }
            } else if (PropTypeEnum.NUMBER == propTypeEnum) {
                newMainType.registerSimpleProperty(getFieldProp(propertyVo, propKey, IntegerProp.class));
            } else {
                newMainType.registerSimpleProperty(getFieldProp(propertyVo, propKey, TextProp.class));
            }
        }
    }

    /**
     * Creates the property through its no-argument constructor. Any reflection failure is rethrown
     * as KDBizException carrying the exception message. Every property made here is marked
     * dbIgnore.
     */
    private static <T extends FieldProp> T getFieldProp(PropertyVo propertyVo, String propName, Class<T> clazz) {
        T prop;
        try {
            prop = clazz.newInstance();
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        prop.setDisplayName(new LocaleString(propertyVo.getName()));
        prop.setName(propName);
        prop.setDbIgnore(true);
        return prop;
    }

    /**
     * 把动态属性字段注册到主实体中
     */
    public static void getEntityType(BaseMemberFormPlugin formPlugin, GetEntityTypeEventArgs e, Map<String, PropertyVo> propKeyMap) {
        // The dynamic properties are registered on a clone of the original type, and the event is
        // given that clone as the new type. A clone failure becomes a KDBizException.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDBizException(exp.getMessage());
        }
        registDynamicProps(formPlugin,newMainType, propKeyMap);

        e.setNewEntityType(newMainType);
    }

    /**
     * Replaces the member's stored values. Every mapped property id is collected for deletion, but
     * only non-empty values are rebuilt as new rows. Rows for all mapped properties are deleted
     * before the new ones are saved, so a cleared field ends up with no stored row. Finally the
     * dimension's property cache is invalidated.
     */
    public static void saveProp(BaseMemberFormPlugin formPlugin, IDataModel dataModel, Map<String, PropertyVo> propKeyMap, Long memberId, Long dimensionId) {

        List<DynamicObject> propValList = new ArrayList<>(propKeyMap.size());
        List<Long> propIds = new ArrayList<>(propKeyMap.size());
        for (Map.Entry<String, PropertyVo> entry : propKeyMap.entrySet()) {
            String key = entry.getKey();
            PropertyVo propertyVo = entry.getValue();
            propIds.add(propertyVo.getId());
            Object value = dataModel.getDataEntity(true).get(key);
            PropTypeEnum propTypeEnum = PropTypeEnum.getPropTypeEnum(propertyVo.getType());
            if (propTypeEnum.isHasPropValue()) {
                // Reference types store the selected id instead of the object; an id of 0L means
                // nothing is selected, so the entry is skipped and its old row is only deleted.
                value = dataModel.getDataEntity(true).get(key + "_id");
                if (Objects.equals(0L, value)) {
                    //清除数据，不添加到集合
                    continue;
                }
            }
            if (value != null) {
                if (PropTypeEnum.TIME == propTypeEnum) {
                    // Time values are stored as strings made with the property's own date format,
                    // read from the model value under the same key.
                    value = propertyVo.getDataFormat().format((Date) dataModel.getValue(key));
                }
                // An empty string is treated like a cleared value and skipped, so no row is saved
                // for it.
                if (value instanceof String && StringUtils.isEmpty((String) value)) {
                    //文本类型的控件值 清除后的值为空字符串
                    continue;
                }
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(formPlugin.getMetaDataEntity(formPlugin.getView(),"epbs_membpropval"));
                // The model comes from the form's "model" value, and the member and dimension come
                // from the arguments.
                dynamicObject.set("model", dataModel.getValue("model"));
                dynamicObject.set("dimension", dimensionId);
                dynamicObject.set("memberid", memberId);
                dynamicObject.set("propertydefined", propertyVo.getId());
                dynamicObject.set("propval", value);
                propValList.add(dynamicObject);
            }
        }

        // propIds is empty only when the map is empty, and in that case the delete is skipped.
        if (!propIds.isEmpty()) {
            QFilter qFilter = new QFilter("memberid", QCP.equals, memberId).and("propertydefined", QCP.in, propIds);
            DeleteServiceHelper.delete(formPlugin.getMetaDataEntity(formPlugin.getView(),"epbs_membpropval"), qFilter.toArray());
        }

        if (!propValList.isEmpty()) {
            SaveServiceHelper.save(propValList.toArray(new DynamicObject[0]));
        }

        // The invalidation runs even when no rows were saved, because deletions alone also change
        // the stored values.
        EpbsPropCacheHelper.invalidate(dimensionId);
    }


    /**
     * Does nothing unless the form's member id passes IDUtils.isNotNull. Otherwise it loads all
     * value rows for the member and sets each mapped field from its stored string. A property with
     * no row gets null.
     */
    public static void setPropValue(BaseMemberFormPlugin formPlugin, IDataModel dataModel, Map<String, PropertyVo> propKeyMap) {
        Long memberId = (Long) dataModel.getValue("member_id");
        if (IDUtils.isNotNull(memberId)) {
            DynamicObjectCollection propValList = QueryServiceHelper.query(formPlugin.getMetaDataEntity(formPlugin.getView(),"epbs_membpropval"),
                    "propertydefined,propval", new QFilter("memberid", QCP.equals, memberId).toArray());
            // If a property has more than one row, the first value returned is kept and later ones
            // are ignored.
            Map<Long, String> propValMap = propValList.stream().collect(
                    Collectors.toMap(o -> o.getLong("propertydefined"), o -> o.getString("propval"), (existing,replacement) -> existing));
            for (Map.Entry<String, PropertyVo> entry : propKeyMap.entrySet()) {
                String propKey = entry.getKey();
                PropertyVo propertyVo = entry.getValue();
                String value = propValMap.get(propertyVo.getId());
                dataModel.setValue(propKey, value);
            }
        }
    }

    /**
     * Returns a new collection with the rows whose id is in idlist, in their original order, and
     * leaves propDys unchanged. The check uses List.contains, so each row scans the id list.
     */
    public static DynamicObjectCollection filterDynamicObjectCollection(DynamicObjectCollection propDys, List<Long> idlist) {
        DynamicObjectCollection filteredCollection = new DynamicObjectCollection();

        for (DynamicObject propDy : propDys) {
            Long id = propDy.getLong("id");
            if (idlist.contains(id)) {
                filteredCollection.add(propDy);
            }
        }

        return filteredCollection;
    }


}
