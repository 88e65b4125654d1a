package kd.epm.epbs.business.model.bizmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;

/**
 * Enables and disables the business models of a model (it travels to a background task as its context).
 * <p>
 * A model can be enabled when it has fields and each field is complete: a dimension field has its
 * dimension, a model field the model it refers to, a base-data field its values. Enabling gives the
 * model its cube (or table) number if it has none and marks its fields and their base-data values as in
 * use. A model cannot be disabled while an enabled model has a field that refers to it.
 */
public class BizModelService implements Serializable {
    private static final String PROJECT = "epm-epbs-business";
    private final long modelId;

    public BizModelService(long modelId) {
        this.modelId = modelId;
    }

    public long getModelId() {
        return modelId;
    }

    /**
     * Enables (or disables) the models; gives the reason per model id of those that could not be, none
     * when all were. A model already in that state counts as done.
     */
    public Map<Long, String> batchEnable(boolean enable, DynamicObject[] bizModels) {
        Map<Long, String> failures = new LinkedHashMap<>();
        if (bizModels == null) {
            return failures;
        }
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        String bizModelEntity = modelCache.getMetaDataEntity("epbs_bizmodel");
        String fieldEntity = modelCache.getMetaDataEntity("epbs_relationmodelentity");
        List<DynamicObject> changed = new ArrayList<>();
        List<DynamicObject> changedFields = new ArrayList<>();
        for (DynamicObject row : bizModels) {
            if (row == null) {
                continue;
            }
            DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(row.getPkValue(), bizModelEntity);
            if (bizModel == null) {
                failures.put(row.getLong("id"), ResManager.loadKDString("模型已被删除，请刷新。", "BizModelService_0", PROJECT));
                continue;
            }
            String reason = enable ? checkEnable(bizModel, fieldEntity) : checkDisable(bizModel, bizModelEntity, fieldEntity);
            if (reason != null) {
                failures.put(bizModel.getLong("id"), reason);
                continue;
            }
            bizModel.set("enable", enable ? "1" : "0");
            if (enable && StringUtils.isEmpty(bizModel.getString("cubenumber"))) {
                ModelBean model = modelCache.getModel();
                bizModel.set("cubenumber", (model == null ? "" : model.getNumber() + "_") + bizModel.getString("number"));
            }
            changed.add(bizModel);
            if (enable) {
                for (DynamicObject field : BusinessDataServiceHelper.load(fieldEntity, "id,isenable,dimbasedatas.bdenableflag",
                        new QFilter("bizmodel", "=", bizModel.getLong("id")).toArray())) {
                    field.set("isenable", true);
                    field.getDynamicObjectCollection("dimbasedatas").forEach(v -> v.set("bdenableflag", true));
                    changedFields.add(field);
                }
            }
        }
        if (!changed.isEmpty()) {
            TXUtils.requiresNew("BizModelEnable", tx -> saveAll(changed, changedFields));
        }
        return failures;
    }

    /** Saves the models, then their fields, each with its own entity type. */
    private static void saveAll(List<DynamicObject> models, List<DynamicObject> fields) {
        SaveServiceHelper.save(models.toArray(new DynamicObject[0]));
        if (!fields.isEmpty()) {
            SaveServiceHelper.save(fields.toArray(new DynamicObject[0]));
        }
    }

    /** Why the model cannot be enabled; null when it can. */
    private String checkEnable(DynamicObject bizModel, String fieldEntity) {
        String number = bizModel.getString("number");
        DynamicObject[] fields = BusinessDataServiceHelper.load(fieldEntity, "id,number,type,dimension,selectmodelid,businessdomainid,dimbasedatas",
                new QFilter("bizmodel", "=", bizModel.getLong("id")).toArray(), "dseq");
        if (fields.length == 0) {
            return String.format(ResManager.loadKDString("模型“%s”没有字段，不能启用。", "BizModelService_1", PROJECT), number);
        }
        for (DynamicObject field : fields) {
            String type = field.getString("type");
            boolean missing;
            if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
                missing = field.getLong("dimension_id") == 0L;
            } else if (RelationTypeEnum.MODEL.getType().equals(type)) {
                missing = field.getLong("selectmodelid") == 0L && field.getLong("businessdomainid_id") == 0L;
            } else if (RelationTypeEnum.BASICDATA.getType().equals(type)) {
                missing = field.getDynamicObjectCollection("dimbasedatas").isEmpty();
            } else {
                missing = false;
            }
            if (missing) {
                return String.format(ResManager.loadKDString("模型“%1$s”的字段“%2$s”未设置完整，不能启用。", "BizModelService_2", PROJECT),
                        number, field.getString("number"));
            }
        }
        return null;
    }

    /** Why the model cannot be disabled; null when it can. */
    private String checkDisable(DynamicObject bizModel, String bizModelEntity, String fieldEntity) {
        for (DynamicObject field : QueryServiceHelper.query(fieldEntity, "bizmodel",
                new QFilter("selectmodelid", "=", bizModel.getLong("id")).toArray())) {
            DynamicObject user = QueryServiceHelper.queryOne(bizModelEntity, "id,number,enable",
                    new QFilter("id", "=", field.getLong("bizmodel")).toArray());
            if (user != null && user.getLong("id") != bizModel.getLong("id") && "1".equals(user.getString("enable"))) {
                return String.format(ResManager.loadKDString("模型“%1$s”已被启用的模型“%2$s”引用，不能禁用。", "BizModelService_3", PROJECT),
                        bizModel.getString("number"), user.getString("number"));
            }
        }
        return null;
    }
}
