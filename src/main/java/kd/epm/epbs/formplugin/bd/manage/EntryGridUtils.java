/*
 * Builds a ModelEntryGrid that describes how to query and show the data behind one
 * epbs_basedataobject record: source entity, select fields, filter rule, strategy, org field and
 * field conversions. createEntryGridModel stores the model as JSON in the page cache under
 * "entry_grid_model" and the raw filter rule under "filterrule_cache". getEntryGridModel reads
 * both back and rebuilds the filters with the current "search_filter_cache", so
 * createEntryGridModel must run on the page first. setSelectedData loads chosen records into a map
 * keyed by id, and getProperty resolves a dotted field path across referenced entities.
 */
package kd.epm.epbs.formplugin.bd.manage;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.manage.ManageHelper;
import kd.epm.epbs.business.bd.manage.ModelEntryGrid;
import kd.epm.epbs.business.bd.manage.f7.SelectedBaseData;
import kd.epm.epbs.common.enums.BaseDataTypeEnum;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class EntryGridUtils {

    public static final Log log = LogFactory.getLog(EntryGridUtils.class);

    static final String ENTRYENTITY = "entryentity";

    /**
     * Creates a new instance on each call.
     */
    public static EntryGridUtils get() {
        return new EntryGridUtils();
    }

    private static final HashMap<String, String> replaceArgs = new HashMap<String, String>();

    static {
        replaceArgs.put("　", " ");
        replaceArgs.put("＆", "&");
        replaceArgs.put("%", "");
        replaceArgs.put("(?i) and ", "");
        replaceArgs.put("(?i) or ", "");
    }

    public ModelEntryGrid createEntryGridModel(String objectId, String catalogId,
                                               ManageEntryGridControl grid, String name,
                                               QFilter qFilter, boolean isF7,
                                               AbstractBaseListPlugin plugin) {
        // Cleared first because only the database and assistant-data branches put a rule back, so
        // a model built for another type cannot pick up a rule left over from an earlier object.
        plugin.getPageCache().remove("filterrule_cache");
        // Loads the object header, its mapping rows (entryentity) and its column rows
        // (centryentity) in one query.
        String seletFileds = "id,name,type,valuesource,assistanttype,filterrule,strategy,orgfield,"
                + "entryentity.sourcenumber,entryentity.zname,entryentity.znumber,entryentity.conversion,entryentity.isnumber,entryentity.isname,"
                + "centryentity.id,centryentity.cnumber,centryentity.cnumber,centryentity.cname,"
                + "centryentity.cisnumber,centryentity.cisname, centryentity.mustinput,centryentity.islocked,centryentity.isprimarykey";
        // objectId must be numeric; Long.parseLong throws otherwise.
        QFilter entryFilter = new QFilter("id", "=", Long.parseLong(objectId));
        if (qFilter != null) {
            entryFilter.and(qFilter);
        }
        ModelEntryGrid entryGridModel = new ModelEntryGrid();
        //查询对象表数据
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("epbs_basedataobject", seletFileds, entryFilter.toArray());
        // A miss means different things: with an extra filter, the object exists but does not
        // match, which is reported as number and name fields not being set; without one, the
        // object itself is gone.
        if (dy == null) {
            if (qFilter != null) {
                throw new KDBizException(String.format(ResManager.loadKDString("“%s”基础资料未指定编码和名称字段，请进行指定。", "EntryGridUtils_1", "epm-epbs-formplugin", new Object[0]), name));
            }
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”基础资料实体不存在，请刷新列表数据后再操作。", "ManageListPlugin_12", "epm-epbs-formplugin", new Object[0]), name));
        }
        entryGridModel.setObjectId(Long.parseLong(objectId));
        entryGridModel.setName(name);
        entryGridModel.setF7(isF7);
        String type = dy.getString("type");
        // Database and assistant data share one setup path, the model type adds nothing here, and
        // the custom type only hides columns.
        if (BaseDataTypeEnum.DATABASE.getCode().equals(type) || BaseDataTypeEnum.ASSISTANTDATA.getCode().equals(type)) {
            //数据库
            createDatabaseGridModel(dy, grid, entryGridModel, type, plugin);
        } else if (BaseDataTypeEnum.MODEL.getCode().equals(type)) {
        } else if (BaseDataTypeEnum.CUSTOM.getCode().equals(type)) {
            //自定义类型
            if (grid != null) {
                // Takes the grid fields whose keys start with "a" and hides keys "a0", "a1" and so
                // on, one per matching field; with three such fields, a0 to a2 are hidden.
                List<FieldEdit> fieldEdits = grid.getFieldEdits().stream().filter(c -> c.getKey().startsWith("a")).collect(Collectors.toList());
                for (int i = 0; i < fieldEdits.size(); i++) {
                    FieldEdit fieldEdit = fieldEdits.get(i);
                    fieldEdit.setVisible("a" + i, false);
                }
            }
        }
        //自定义基础资料
        createCustomSelectFields(objectId, dy, grid, entryGridModel, plugin);
        entryGridModel.setCatalogId(Long.parseLong(catalogId));
        entryGridModel.setOrderBys("id");
        entryGridModel.setChangeCacheName("entryentity_change_cache");
        //将模型缓存
        plugin.getPageCache().put("entry_grid_model", SerializationUtils.toJsonString(entryGridModel));
        return entryGridModel;
    }

    private void createDatabaseGridModel(DynamicObject dy, ManageEntryGridControl grid,
                                         ModelEntryGrid entryGridModel, String type,
                                         AbstractBaseListPlugin plugin) {
        String number = dy.getString("assistanttype.number");
        String entityName;
        // A database object reads its entity from valuesource.id. Assistant data always reads
        // bos_assistantdata_detail and keeps the assistant type number on the model, which is also
        // passed to getFilterRule.
        if (BaseDataTypeEnum.DATABASE.getCode().equals(type)) {
            entityName = dy.getString("valuesource.id");
        } else {

            entityName = "bos_assistantdata_detail";
            entryGridModel.setNumber(number);
        }
        entryGridModel.setEntityName(entityName);
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) dy.get(ENTRYENTITY);
        //添加显示列
        String selectFields = ManageHelper.getSelectFields(grid, entryEntity, entryGridModel);
        entryGridModel.setSelectFields(selectFields);
        String filterrule = dy.getString("filterrule");
        entryGridModel.setStrategy(dy.getString("strategy"));
        entryGridModel.setOrgfield(dy.getLong("orgfield.id"));
        // Cached so that getEntryGridModel can rebuild the filters without reloading the object
        // record.
        plugin.getPageCache().put("filterrule_cache", filterrule);
        String searchFilterStr = plugin.getPageCache().get("search_filter_cache");
        ManageHelper.getFilterRule(entryGridModel, filterrule, searchFilterStr, entityName, number);
        //字段转换
        entryGridModel.setConversionMap(ManageHelper.getConversionMapData(entryEntity, entityName));
    }

    private void createCustomSelectFields(String objectId, DynamicObject dy, ManageEntryGridControl grid,
                                          ModelEntryGrid entryGridModel, AbstractBaseListPlugin plugin){
        ManageHelper.createCustomSelectFields(objectId,dy,grid,entryGridModel);
    }

    /**
     * Returns an empty model when nothing is cached. In that case the entity name is empty, so no
     * filter is built.
     */
    public static ModelEntryGrid getEntryGridModel(AbstractBaseListPlugin plugin) {
        ModelEntryGrid entryGridModel = new ModelEntryGrid();
        String entryGridModelStr = (String) plugin.getPageCache().get("entry_grid_model");
        if (StringUtils.isNotEmpty(entryGridModelStr)) {
            JSONObject jsonObject = JSONObject.parseObject(entryGridModelStr);
            // Serialized filters are dropped, so the only filters are the ones getFilterRule
            // builds below from the cached rule and the current search text.
            jsonObject.remove("filters");
            entryGridModel = SerializationUtils.fromJsonString(jsonObject.toJSONString(), ModelEntryGrid.class);
        }
        //获取过滤规则
        String entityName = entryGridModel.getEntityName();
        String number = entryGridModel.getNumber();
        String filterruleCache = plugin.getPageCache().get("filterrule_cache");
        if (StringUtils.isNotEmpty(entityName)) {
            plugin.getPageCache().put("filterrule_cache", filterruleCache);
            String searchFilterStr = plugin.getPageCache().get("search_filter_cache");
            ManageHelper.getFilterRule(entryGridModel, filterruleCache, searchFilterStr, entityName, number);
        }
        return entryGridModel;
    }

    /**
     * Queries entityName for the given ids, aliasing the key, number and name fields to id, number
     * and name, and puts one SelectedBaseData per row into selectedMap keyed by the id as a
     * string. A repeated id overwrites the earlier entry, and ids that are not found add nothing.
     */
    public static void setSelectedData(Set<Long> selectIds, LinkedHashMap<String, SelectedBaseData> selectedMap,
                                       String entityName, String numberField, String nameField) {
        QFilter qFilter;
        String searchFields;
        if(!"epbs_basedata".equals(entityName)){
            // For other entities the primary key name comes from metadata, and the entity must be
            // a base-data type or the cast fails. epbs_basedata uses "id" directly.
            BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entityName);
            String pkKey = dataEntityType.getPrimaryKey().getName();
            qFilter = new QFilter(pkKey, QCP.in, selectIds);
            searchFields = pkKey + " as id," + numberField + " as number," + nameField + " as name";
        }else {
            qFilter = new QFilter("id", QCP.in, selectIds);
            searchFields=" id,"  + numberField
                    + " as number," + nameField + " as name";
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, searchFields, qFilter.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            SelectedBaseData selectedBaseData = new SelectedBaseData();
            selectedBaseData.setId(dynamicObject.getLong("id"));
            selectedBaseData.setNumber(dynamicObject.getString("number"));
            selectedBaseData.setName(dynamicObject.getString("name"));
            selectedMap.put(selectedBaseData.getId().toString(), selectedBaseData);
        }
    }

    /**
     * Walks a dotted path such as "org.number". Each segment before the last is looked up in the
     * current entity, and when its plain map names a complex property type, the walk moves to that
     * type's entity. The last segment is then read from wherever the walk stopped.
     */
    public static IDataEntityProperty getProperty(String entityName, String fieldName) {
        IDataEntityProperty property = null;
        String[] split = fieldName.split("\\.");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (int i = 0; i < split.length - 1; i++) {
            String segment = split[i];
            IDataEntityProperty iDataEntityProperty = properties.get(segment);
            // An unknown segment is skipped and the walk stays on the current entity, so later
            // segments are looked up there instead.
            if (iDataEntityProperty != null) {
                Map<String, Object> stringObjectMap = iDataEntityProperty.buildPlainStrMap();
                if (stringObjectMap.size() > 0) {
                    Map<String, String> dynamicComplexPropertyType = (Map) stringObjectMap.get("_dynamicComplexPropertyType");
                    if (dynamicComplexPropertyType.size() > 0) {
                        entityName = dynamicComplexPropertyType.get("_name");
                        if (StringUtils.isNotBlank(entityName)) {
                            dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
                            properties = dataEntityType.getProperties();
                        }
                    }
                }
            }
        }
        // Returns null when the last segment is not a property of the entity the walk ended on.
        if (properties != null && split.length > 0) {
            property = properties.get(split[split.length - 1]);
        }
        return property;
    }

}
