package kd.epm.epbs.business.model.bizmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Rules of business models and domains and of the data they keep.
 * <p>
 * A relation model keeps its data in the table of its cube number (an entity of that name); a
 * multidimensional model in a cube of the multidimensional database, which is not reached from here
 * (see OlapServiceHelper: no cube exists), so it never holds data.
 */
public class BizModelServiceHelper {
    private static final String PROJECT = "epm-epbs-business";
    private static final Pattern FIELD_NUMBER = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

    /**
     * The dimension types a dimension may still be added of once the cube already holds data: only free
     * custom dimensions, since every other type shapes the data already kept.
     */
    public static final List<String> existCubeTypeList = Collections.singletonList(DimTypeEnum.Custom.getValue());

    /** The number of a business model or domain must follow the number rule of the multidimensional database. */
    public static void checkNumber(String number) {
        if (!NumberRuleUtils.checkNumberV2(number)) {
            throw new KDBizException(NumberRuleUtils.getMessageV2());
        }
    }

    /**
     * The number of a field: letters, digits and "_", starting with a letter; at most 50 characters in a
     * multidimensional model (a dimension of its cube), 30 in a relation model (a column of its table).
     */
    public static void checkFieldNumber(boolean isMultiModel, String number) {
        if (StringUtils.isEmpty(number)) {
            throw new KDBizException(ResManager.loadKDString("编码不能为空。", "BizModelServiceHelper_4", PROJECT));
        }
        if (!FIELD_NUMBER.matcher(number).matches()) {
            throw new KDBizException(ResManager.loadKDString("编码只能由字母、数字和下划线组成，且以字母开头。", "BizModelServiceHelper_5", PROJECT));
        }
        int max = isMultiModel ? 50 : 30;
        if (number.length() > max) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码最多可录入%s个字符。", "BizModelServiceHelper_6", PROJECT), max));
        }
    }

    /**
     * A dimension of a stored domain cannot leave it while a business model of the domain has a field of
     * that dimension.
     */
    public static void judgeRef(Long domainId, String dimName, long dimensionId, EpbsModelCache modelCache) {
        if (domainId == null || domainId == 0L || dimensionId == 0L) {
            return;
        }
        DynamicObjectCollection fields = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_relationmodelentity"), "bizmodel.name",
                new QFilter("bizmodel.businessdomainid", "=", domainId).and("dimension", "=", dimensionId).toArray());
        if (!fields.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("维度“%1$s”已被模型“%2$s”使用，不能删除。", "BizModelServiceHelper_7", PROJECT),
                    dimName, fields.get(0).getString("bizmodel.name")));
        }
    }

    /** Puts the views on a dimension row of a domain (epbs_dimmodelref), in place of those it had. */
    public static void addDimViews(DynamicObject dimRef, List<Long> viewIds) {
        DynamicObjectCollection views = dimRef.getDynamicObjectCollection("dimviews");
        views.clear();
        for (Long viewId : viewIds) {
            views.addNew().set("view", viewId);
        }
    }

    /** Whether the business model holds data: rows in the table of a relation model. */
    public static boolean hasDataInDb(long modelId, long bizModelId) {
        if (bizModelId == 0L) {
            return false;
        }
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        DynamicObject bizModel = QueryServiceHelper.queryOne(modelCache.getMetaDataEntity("epbs_bizmodel"), "storagedbtype,cubenumber",
                new QFilter("id", "=", bizModelId).toArray());
        if (bizModel == null || !DataSourceTypeEnum.RELATION.getNumber().equals(bizModel.getString("storagedbtype"))) {
            return false;
        }
        String table = bizModel.getString("cubenumber");
        if (StringUtils.isEmpty(table)) {
            return false;
        }
        try {
            return QueryServiceHelper.exists(table, new QFilter[0]);
        } catch (RuntimeException e) {
            // the model's table has not been made yet
            return false;
        }
    }

    public static boolean isBizModelExistDataInDb(Long modelId, Long bizModelId) {
        return modelId != null && bizModelId != null && hasDataInDb(modelId, bizModelId);
    }

    /** Whether a business model of the domain holds data. */
    public static boolean isDomainExistDataInDb(Long modelId, long domainId) {
        if (modelId == null || domainId == 0L) {
            return false;
        }
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        for (DynamicObject bizModel : QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_bizmodel"), "id",
                new QFilter("businessdomainid", "=", domainId).toArray())) {
            if (hasDataInDb(modelId, bizModel.getLong("id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The dimension types (values) of the model's app that may still be added next to those given: a
     * type already given is left out, except Entity and Custom, of which a model may have several.
     */
    public static List<String> queryDimTypeByRemoveList(Long modelId, List<String> dimTypeValues) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        List<String> used = new ArrayList<>();
        if (dimTypeValues != null) {
            for (String type : dimTypeValues) {
                if (!DimTypeEnum.Entity.getValue().equals(type) && !DimTypeEnum.Custom.getValue().equals(type)) {
                    used.add(type);
                }
            }
        }
        QFilter filter = new QFilter("appnumber", "=", modelCache.getModel().getSrcAppNum()).and("status", "=", "1");
        if (!used.isEmpty()) {
            filter.and("type", "not in", used);
        }
        List<String> types = new ArrayList<>();
        for (DynamicObject dimType : QueryServiceHelper.query("epbs_dimtype", "type", filter.toArray(), "desq")) {
            types.add(dimType.getString("type"));
        }
        return types;
    }

    /**
     * Shows the dimension priority of the data model form in the field: the names of the dimensions whose
     * ids the form's priorityvalue lists (comma-joined), in that order, joined by " > ". With onlyListed,
     * dimensions no longer in the form's dimension list are dropped from priorityvalue too.
     */
    public static void setPriorityValue(AbstractFormPlugin plugin, String fieldKey, boolean onlyListed) {
        String value = (String) plugin.getModel().getValue("priorityvalue");
        Map<Long, String> listed = new LinkedHashMap<>();
        for (DynamicObject row : plugin.getModel().getEntryEntity("dimlist")) {
            if (row.getLong("dimension_id") != 0L) {
                listed.put(row.getLong("dimension_id"), row.getString("dimname"));
            }
        }
        List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (StringUtils.isNotEmpty(value)) {
            for (String id : Arrays.asList(value.split(","))) {
                if (id.trim().isEmpty()) {
                    continue;
                }
                long dimensionId = Long.parseLong(id.trim());
                if (onlyListed && !listed.containsKey(dimensionId)) {
                    continue;
                }
                ids.add(id.trim());
                String name = listed.get(dimensionId);
                if (name == null) {
                    DynamicObject dimension = QueryServiceHelper.queryOne("epbs_dimension", "name", new QFilter("id", "=", dimensionId).toArray());
                    name = dimension == null ? id.trim() : dimension.getString("name");
                }
                names.add(name);
            }
        }
        plugin.getModel().beginInit();
        plugin.getModel().setValue("priorityvalue", String.join(",", ids));
        plugin.getModel().setValue(fieldKey, String.join(" > ", names));
        plugin.getModel().endInit();
        plugin.getView().updateView(fieldKey);
    }

    /**
     * Starts the data initialization of a model fed from the accounting event library: its table is
     * emptied; the library itself fills it again (an app not reached from here).
     */
    public static void initFahData(long modelId, long bizModelId) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        DynamicObject bizModel = QueryServiceHelper.queryOne(modelCache.getMetaDataEntity("epbs_bizmodel"), "cubenumber",
                new QFilter("id", "=", bizModelId).toArray());
        if (bizModel != null && hasDataInDb(modelId, bizModelId)) {
            DeleteServiceHelper.delete(bizModel.getString("cubenumber"), new QFilter[0]);
        }
    }
}
