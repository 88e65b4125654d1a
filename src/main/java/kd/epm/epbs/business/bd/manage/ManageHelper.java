package kd.epm.epbs.business.bd.manage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskResult;
import kd.epm.epbs.common.enums.BaseDataTypeEnum;
import kd.epm.epbs.common.util.StringUtils;

/**
 * The work behind base-data objects: where their values are and how a grid pages through them, the
 * storage slots of custom fields, the catalog filter, and background tasks.
 */
public class ManageHelper {
    /** The slot numbers of custom fields: a custom field keeps its values in column "field" + n of epbs_basedata. */
    public static final List<Integer> COUNTLIST = IntStream.rangeClosed(1, 30).boxed().collect(Collectors.toList());

    public static boolean isNumeric(String text) {
        return text != null && !text.isEmpty() && text.chars().allMatch(Character::isDigit);
    }

    public static Control findControl(String key, AbstractFormPlugin plugin) {
        return plugin.getView().getControl(key);
    }

    /** True, with a message, when the entity has no table to read values from. */
    public static boolean isNotExistsTable(String entityName, IFormView view) {
        MainEntityType type = null;
        try {
            type = StringUtils.isEmpty(entityName) ? null : EntityMetadataCache.getDataEntityType(entityName);
        } catch (RuntimeException e) {
            // no such entity
        }
        if (type == null || StringUtils.isEmpty(type.getAlias())) {
            view.showTipNotification(String.format(ResManager.loadKDString("“%s”没有数据表，请选择其他值来源。", "ManageHelper_0", "epm-epbs-business"), entityName));
            return true;
        }
        return false;
    }

    /** The slot column ("fieldN") of a custom field; null while it has none. */
    public static String getSlot(long customFieldId) {
        DynamicObject relation = QueryServiceHelper.queryOne("epbs_basedatarelation", "fieldname", new QFilter("fieldid", "=", customFieldId).toArray());
        return relation == null ? null : relation.getString("fieldname");
    }

    public static FilterBuilder getFilterBuilder(String formId, FilterCondition condition) {
        FilterBuilder builder = new FilterBuilder(condition);
        builder.buildFilter();
        return builder;
    }

    /** The condition of a saved filter rule (FlexBDValueCondition JSON); null for none. */
    public static QFilter getRuleFilter(String filterRule) {
        if (StringUtils.isEmpty(filterRule)) {
            return null;
        }
        FlexBDValueCondition rule = SerializationUtils.fromJsonString(filterRule, FlexBDValueCondition.class);
        return getFilterBuilder(null, rule.getFilterCondition()).getQFilter();
    }

    /**
     * Sets the grid model's filter: the saved rule, a search (a serialized QFilter) and, for assistant
     * data, the group of that number.
     */
    public static void getFilterRule(ModelEntryGrid model, String filterRule, String searchFilter, String entityName, String assistantNumber) {
        List<QFilter> filters = new ArrayList<>();
        QFilter rule = getRuleFilter(filterRule);
        if (rule != null) {
            filters.add(rule);
        }
        if (StringUtils.isNotEmpty(searchFilter)) {
            filters.add(QFilter.fromSerializedString(searchFilter));
        }
        if (StringUtils.isNotEmpty(assistantNumber) && "bos_assistantdata_detail".equals(entityName)) {
            filters.add(new QFilter("group.number", "=", assistantNumber));
        }
        model.setFilters(filters.toArray(new QFilter[0]));
        QFilter all = null;
        for (QFilter f : filters) {
            all = all == null ? QFilter.fromSerializedString(f.toSerializedString()) : all.and(f);
        }
        model.setFilterStr(all == null ? "" : all.toSerializedString());
    }

    /** For each selected field shown converted: the text of each of its values. */
    public static Map<String, HashMap<String, String>> getConversionMapData(DynamicObjectCollection fields, String entityName) {
        Map<String, HashMap<String, String>> map = new HashMap<>();
        if (StringUtils.isEmpty(entityName)) {
            return map;
        }
        EntityMetadata metadata = new EntityMetadata(entityName);
        for (DynamicObject field : fields) {
            if (StringUtils.isNotEmpty(field.getString("conversion"))) {
                EntityMetadata.RefFieldProp prop = metadata.getRefFieldProp(field.getString("sourcenumber"));
                if (prop != null) {
                    map.put(prop.getName(), new HashMap<>(prop.getTexts()));
                }
            }
        }
        return map;
    }

    /** The selected fields, shown in the grid's columns a0, a1, ... headed by their names. */
    public static String getSelectFields(EntryGrid grid, DynamicObjectCollection fields, ModelEntryGrid model) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject field : fields) {
            if (grid != null) {
                grid.setColumnProperty("a" + numbers.size(), "header", new LocaleString(field.getString("zname")));
                showColumn(grid, numbers.size());
            }
            numbers.add(field.getString("sourcenumber"));
        }
        return String.join(",", numbers);
    }

    private static void showColumn(EntryGrid grid, int i) {
        for (FieldEdit edit : grid.getFieldEdits()) {
            if (("a" + i).equals(edit.getKey())) {
                edit.setVisible("a" + i, true);
            }
        }
    }

    /** A custom object's values are its own rows of epbs_basedata, one column a custom field (its slot). */
    public static void createCustomSelectFields(String objectId, DynamicObject object, EntryGrid grid, ModelEntryGrid model) {
        if (!BaseDataTypeEnum.CUSTOM.eqScene(object.getString("type"))) {
            return;
        }
        List<String> slots = new ArrayList<>();
        for (DynamicObject field : object.getDynamicObjectCollection("centryentity")) {
            String slot = getSlot(field.getLong("id"));
            if (slot != null) {
                if (grid != null) {
                    grid.setColumnProperty("a" + slots.size(), "header", new LocaleString(field.getString("cname")));
                    showColumn(grid, slots.size());
                }
                slots.add(slot);
            }
        }
        model.setEntityName("epbs_basedata");
        model.setSelectFields(String.join(",", slots));
        QFilter own = new QFilter("objectid", "=", Long.parseLong(objectId));
        model.setFilters(new QFilter[]{own});
        model.setFilterStr(own.toSerializedString());
    }

    /**
     * Fills the rows with a page (0 first) of the model's values: each selected field in column a0, a1,
     * ..., shown converted where the model says so.
     */
    public static void createPreEntryGrid(ModelEntryGrid model, int pageIndex, int pageRows, DynamicObjectCollection rows) {
        String entity = model.getEntityName();
        if (StringUtils.isEmpty(entity) || StringUtils.isEmpty(model.getSelectFields())) {
            return;
        }
        QFilter[] filters = StringUtils.isEmpty(model.getFilterStr()) ? null : QFilter.fromSerializedString(model.getFilterStr()).toArray();
        String orderBy = StringUtils.isEmpty(model.getOrderBys()) ? EntityMetadataCache.getDataEntityType(entity).getPrimaryKey().getName() : model.getOrderBys();
        String[] fields = model.getSelectFields().split(",");
        DynamicObjectCollection values = QueryServiceHelper.query(entity, model.getSelectFields(), filters, orderBy, (pageIndex + 1) * pageRows);
        Map<String, HashMap<String, String>> conversion = model.getConversionMap() == null ? new HashMap<>() : model.getConversionMap();
        for (int r = pageIndex * pageRows; r < values.size(); r++) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < fields.length; i++) {
                Object value = values.get(r).get(fields[i].trim());
                String text = value == null ? "" : value.toString();
                Map<String, String> texts = conversion.get(fields[i].trim());
                row.set("a" + i, texts != null && texts.containsKey(text) ? texts.get(text) : text);
            }
        }
    }

    /** The page (0 first) of a maintenance grid of base-data values. */
    public static void createBasicData(ModelEntryGrid model, DynamicObjectCollection rows, int pageIndex, int pageRows, AbstractFormPlugin plugin) {
        createPreEntryGrid(model, pageIndex, pageRows, rows);
    }

    /**
     * Runs a background task (a class of AbstractTask) on the parameter JSON; when it is done, the
     * plug-in's close callback of this id gets what the task left under "result".
     */
    public static void handleDysData(AbstractFormPlugin plugin, IFormView view, String param, String taskClassName, String jobName, String closeCallBackId) {
        Map<String, Object> map = new HashMap<>();
        map.put("param", param);
        try {
            ((AbstractTask) Class.forName(taskClassName).getDeclaredConstructor().newInstance()).execute(RequestContext.get(), map);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(jobName + ": " + e, e);
        }
        plugin.closedCallBack(new ClosedCallBackEvent(view, closeCallBackId, map.get("result")));
    }

    /** The result a base-data task returned; null when it returned none. */
    public static DivisionBaseDataTaskResult taskCallBack(Object returnData) {
        return returnData == null ? null : SerializationUtils.fromJsonString(returnData.toString(), DivisionBaseDataTaskResult.class);
    }

    /**
     * The base-data objects of a catalog node (and of the catalogs under it, with children), enabled
     * ones only unless disabled ones are shown. No node, or the root, gives every catalog.
     */
    public static QFilter getQFilter(String catalogNodeId, Boolean includeChildren, Boolean showDisable) {
        QFilter filter = new QFilter("1", "=", 1);
        DynamicObject catalog = StringUtils.isEmpty(catalogNodeId) ? null
                : QueryServiceHelper.queryOne("epbs_basedatacatalog", "id,parent,longnumber", new QFilter("id", "=", Long.parseLong(catalogNodeId)).toArray());
        if (catalog != null && catalog.getLong("parent") != 0L) {
            filter.and(Boolean.TRUE.equals(includeChildren) ? new QFilter("catalog.longnumber", "like", catalog.getString("longnumber") + "%")
                    : new QFilter("catalog", "=", catalog.getLong("id")));
        }
        if (!Boolean.TRUE.equals(showDisable)) {
            filter.and(new QFilter("enable", "=", true));
        }
        return filter;
    }
}
