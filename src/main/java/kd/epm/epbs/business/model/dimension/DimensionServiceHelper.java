package kd.epm.epbs.business.model.dimension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.NumberRuleUtils;

/**
 * The dimensions of a model: the checks on a new dimension entered on a form, the save of a new
 * dimension with its default view group, default view and top member, and the storage types of members.
 * <p>
 * Storage rule: a member with children that is stored but has no stored child (all its children are
 * calculated when read, or labels) keeps no data of its own to add up, so it becomes calculated when
 * read; parents of stored members stay as they are, and leaves are never changed. The rule runs from the
 * bottom of each view's tree up, so a parent changed this way counts as not stored for its own parent.
 */
public class DimensionServiceHelper {
    private static final String DIMENSION = "epbs_dimension";
    private static final String BIZ = "epm-epbs-business";

    /**
     * Checks the dimension entered on the plugin's form (fields dimnumber, dimname, dimshortnumber; the
     * model in the custom param "model"): all given, the number follows the number rule, and neither the
     * number nor the short number is used by another dimension of the model (in any case). Throws
     * KDBizException with the reason.
     */
    public static void checkAddData(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        long modelId = IDUtils.toLong(plugin.getView().getFormShowParameter().getCustomParam("model"));
        String number = DimensionStructHelper.text(model.getValue("dimnumber")).trim();
        String name = DimensionStructHelper.text(model.getValue("dimname")).trim();
        String shortNumber = DimensionStructHelper.text(model.getValue("dimshortnumber")).trim();
        if (modelId == 0L) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "DimensionServiceHelper_0", BIZ));
        }
        if (number.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请填写维度编码。", "DimensionServiceHelper_1", BIZ));
        }
        if (!NumberRuleUtils.checkNumberV2(number)) {
            throw new KDBizException(NumberRuleUtils.getMessageV2());
        }
        if (name.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请填写维度名称。", "DimensionServiceHelper_2", BIZ));
        }
        if (shortNumber.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请填写维度简码。", "DimensionServiceHelper_3", BIZ));
        }
        checkUnique(modelId, number, shortNumber);
    }

    /** Neither the number nor the short number (when given) may be used by another dimension of the model, in any case. */
    private static void checkUnique(long modelId, String number, String shortNumber) {
        for (DynamicObject dimension : QueryServiceHelper.query(DIMENSION, "number,shortnumber", new QFilter("model", "=", modelId).toArray())) {
            if (number.equalsIgnoreCase(dimension.getString("number"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("维度编码“%s”已存在。", "DimensionServiceHelper_4", BIZ), number));
            }
            if (shortNumber != null && !shortNumber.isEmpty() && shortNumber.equalsIgnoreCase(dimension.getString("shortnumber"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("维度简码“%s”已存在。", "DimensionServiceHelper_5", BIZ), shortNumber));
            }
        }
    }

    /**
     * Saves a new dimension (epbs_dimension, model and dimension type set) with a default view group, a
     * default view in it and the dimension's top member in that view (numbered and named as the
     * dimension). A number or short number another dimension of the model has is refused. Gives the ids
     * as "dimId" and "viewId".
     */
    public static JSONObject saveData(DynamicObject dimension) {
        DimTypeBean dimType = DimTypeCacheHelper.get().getDimTypeById(dimension.getLong("dtypeid_id"));
        if (dimType == null) {
            throw new KDBizException(ResManager.loadKDString("维度类型不存在，请刷新后重试。", "DimensionServiceHelper_6", BIZ));
        }
        long modelId = dimension.getLong("model_id");
        checkUnique(modelId, dimension.getString("number"), dimension.getString("shortnumber"));
        long dimId = DimensionStructHelper.saveDimension(dimension);
        long groupId = DimensionStructHelper.createView(modelId, dimId, "DefaultGroup",
                ResManager.loadKDString("默认视图组", "DimensionServiceHelper_7", BIZ), 0L, true, null);
        long viewId = DimensionStructHelper.createView(modelId, dimId, "Default",
                ResManager.loadKDString("默认视图", "DimensionServiceHelper_8", BIZ), groupId, true, null);
        if (dimType.getMemberTreemodel() != null && dimType.getBaseMemberModel() != null) {
            String number = dimension.getString("number");
            Object name = dimension.get("name");
            long baseMemberId = DimensionStructHelper.createBaseMember(dimType, number, name, null);
            DimensionStructHelper.createMember(dimType, modelId, dimId, viewId, groupId, null, number, name, baseMemberId, null);
        }
        EpbsModelCacheHelper.invalidateModelKeyById(modelId);
        JSONObject ids = new JSONObject();
        ids.put("dimId", dimId);
        ids.put("viewId", viewId);
        return ids;
    }

    /** Applies the storage rule to the members of every view of the model's process dimensions. */
    public static void upProcessStorage(long modelId) {
        if (modelId == 0L) {
            return;
        }
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        for (DimensionBean dimension : modelCache.getDimensionsByDimType(DimTypeEnum.Process)) {
            for (ViewBean view : modelCache.getViewCollectionByDim(dimension.getId())) {
                if (!view.isGroup()) {
                    updateViewStorage(modelId, dimension.getId(), dimension.getDimType(), view.getId());
                }
            }
        }
    }

    /** Applies the storage rule to the members of the view, or of every view of it when it is a view group. */
    public static void updateStorage(long modelId, Long dimId, Long viewId) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        DimTypeBean dimType = modelCache.getDimTypeByDimensionId(dimId);
        ViewBean view = modelCache.getViewById(viewId);
        if (dimType == null || view == null) {
            throw new KDBizException(ResManager.loadKDString("维度或视图不存在，请刷新后重试。", "DimensionServiceHelper_9", BIZ));
        }
        if (!view.isGroup()) {
            updateViewStorage(modelId, dimId, dimType, viewId);
            return;
        }
        for (ViewBean member : modelCache.getViewCollectionByDim(dimId)) {
            if (!member.isGroup() && member.getGroupId() == viewId) {
                updateViewStorage(modelId, dimId, dimType, member.getId());
            }
        }
    }

    private static void updateViewStorage(long modelId, long dimId, DimTypeBean dimType, long viewId) {
        if (dimType == null || dimType.getMemberTreemodel() == null) {
            return;
        }
        DynamicObject[] members = BusinessDataServiceHelper.load(dimType.getMemberTreemodel(), "id,parent,storagetype",
                new QFilter("model", "=", modelId).and("dimension", "=", dimId).and("view", "=", viewId).toArray());
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        Map<Long, List<DynamicObject>> children = new LinkedHashMap<>();
        for (DynamicObject member : members) {
            byId.put(member.getLong("id"), member);
        }
        List<DynamicObject> tops = new ArrayList<>();
        for (DynamicObject member : members) {
            long parentId = member.getLong("parent_id");
            if (byId.containsKey(parentId)) {
                children.computeIfAbsent(parentId, k -> new ArrayList<>()).add(member);
            } else {
                tops.add(member);
            }
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject top : tops) {
            applyStorageRule(top, children, changed);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            EpbsMemberCacheHelper.invalidate(modelId, dimId);
        }
    }

    /** Applies the rule below the member, then to it; gives whether it is stored afterwards. */
    private static boolean applyStorageRule(DynamicObject member, Map<Long, List<DynamicObject>> children, Collection<DynamicObject> changed) {
        List<DynamicObject> kids = children.get(member.getLong("id"));
        boolean stored = MemberStorageTypeEnum.STORED.getValue().equals(member.getString("storagetype"));
        if (kids == null || kids.isEmpty()) {
            return stored;
        }
        boolean storedChild = false;
        for (DynamicObject kid : kids) {
            storedChild |= applyStorageRule(kid, children, changed);
        }
        if (stored && !storedChild) {
            member.set("storagetype", MemberStorageTypeEnum.DYNAMIC_CALC.getValue());
            changed.add(member);
            return false;
        }
        return stored;
    }
}
