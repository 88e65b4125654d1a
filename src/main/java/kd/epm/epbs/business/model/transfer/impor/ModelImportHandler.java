package kd.epm.epbs.business.model.transfer.impor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.dimension.DimensionStructHelper;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.ModelExportHandler;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * Imports a model document (as ModelExportHandler writes it) into the context's model. What the model
 * has already is kept as it is: a dimension of the same number (in any case), a view of the same number
 * in the dimension, a member of the same long number in the view. What it lacks is added: dimensions of
 * the type of the same number (of the model's app first), views under their group, members under their
 * parent, after their siblings. A new member shares the base member of a member of the same number in the
 * dimension; a shared member shares the base member of the member it shares, which must be there.
 */
public class ModelImportHandler<C extends ModelImportContext> {
    private static final String BIZ = "epm-epbs-business";

    protected final C context;

    public ModelImportHandler(C context) {
        this.context = context;
    }

    public C getContext() {
        return context;
    }

    /** Imports the document's dimensions, views and members. */
    public void importData(JSONObject document) {
        if (document == null || !ModelExportHandler.FORMAT.equals(document.getString(ModelExportHandler.KEY_FORMAT))) {
            throw new KDBizException(ResManager.loadKDString("导入的内容不是体系导出的数据。", "ModelImportHandler_0", BIZ));
        }
        long modelId = context.getModelId();
        DynamicObject model = QueryServiceHelper.queryOne("epbs_model", "srcappnum", new QFilter("id", "=", modelId).toArray());
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("目标体系不存在，请重新选择。", "ModelImportHandler_1", BIZ));
        }
        JSONArray dimensions = document.getJSONArray(ModelExportHandler.KEY_DIMENSIONS);
        for (int i = 0; dimensions != null && i < dimensions.size(); i++) {
            importDimension(modelId, model.getString("srcappnum"), dimensions.getJSONObject(i));
        }
        EpbsModelCacheHelper.invalidateModelKeyById(modelId);
    }

    protected void importDimension(long modelId, String srcAppNum, JSONObject json) {
        JSONObject fields = json.getJSONObject(ModelExportHandler.KEY_FIELDS);
        String number = fields.getString("number");
        DimTypeBean dimType = findDimType(json.getString(ModelExportHandler.KEY_DIMTYPE), srcAppNum);
        DynamicObject existing = null;
        for (DynamicObject dim : QueryServiceHelper.query("epbs_dimension", "id,number,dtypeid", new QFilter("model", "=", modelId).toArray())) {
            if (dim.getString("number").equalsIgnoreCase(number)) {
                existing = dim;
            }
        }
        long dimId;
        if (existing != null) {
            if (existing.getLong("dtypeid") != dimType.getId()) {
                throw new KDBizException(String.format(ResManager.loadKDString("目标体系的维度“%s”类型不同，不能导入。", "ModelImportHandler_2", BIZ), number));
            }
            dimId = existing.getLong("id");
        } else {
            DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("epbs_dimension");
            DimensionStructHelper.setValues(dimension, fields);
            dimension.set("model", modelId);
            dimension.set("dtypeid", dimType.getId());
            dimId = DimensionStructHelper.saveDimension(dimension);
        }
        Map<String, Long> viewIds = importViews(modelId, dimId, json.getJSONArray(ModelExportHandler.KEY_VIEWS));
        if (dimType.getMemberTreemodel() != null && dimType.getBaseMemberModel() != null) {
            importMembers(modelId, dimId, dimType, viewIds, json.getJSONArray(ModelExportHandler.KEY_MEMBERS));
            EpbsMemberCacheHelper.invalidate(modelId, dimId);
        }
    }

    /** The dimension type of this number, of the model's app when there is one of it. */
    protected DimTypeBean findDimType(String number, String srcAppNum) {
        long typeId = 0L;
        for (DynamicObject type : QueryServiceHelper.query("epbs_dimtype", "id,appnumber", new QFilter("number", "=", number).toArray())) {
            if (typeId == 0L || srcAppNum != null && srcAppNum.equalsIgnoreCase(type.getString("appnumber"))) {
                typeId = type.getLong("id");
            }
        }
        DimTypeBean dimType = typeId == 0L ? null : DimTypeCacheHelper.get().getDimTypeById(typeId);
        if (dimType == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("维度类型“%s”不存在，不能导入。", "ModelImportHandler_3", BIZ), number));
        }
        return dimType;
    }

    /** Adds the views the dimension lacks (groups first); gives the ids of all its views by number. */
    protected Map<String, Long> importViews(long modelId, long dimId, JSONArray views) {
        Map<String, Long> ids = new HashMap<>();
        for (DynamicObject view : QueryServiceHelper.query("epbs_struct_view", "id,number", new QFilter("dimension", "=", dimId).toArray())) {
            ids.put(view.getString("number"), view.getLong("id"));
        }
        List<JSONObject> ordered = new ArrayList<>();
        for (int i = 0; views != null && i < views.size(); i++) {
            ordered.add(views.getJSONObject(i));
        }
        ordered.sort(Comparator.comparing(v -> !Boolean.TRUE.equals(v.getJSONObject(ModelExportHandler.KEY_FIELDS).getBoolean("isgroup"))));
        for (JSONObject view : ordered) {
            JSONObject fields = view.getJSONObject(ModelExportHandler.KEY_FIELDS);
            String number = fields.getString("number");
            if (ids.containsKey(number)) {
                continue;
            }
            long groupId = 0L;
            if (!Boolean.TRUE.equals(fields.getBoolean("isgroup"))) {
                Long group = ids.get(view.getString(ModelExportHandler.KEY_PARENT));
                if (group == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("视图“%s”的视图组不存在，不能导入。", "ModelImportHandler_4", BIZ), number));
                }
                groupId = group;
            }
            ids.put(number, DimensionStructHelper.createView(modelId, dimId, number, fields.getString("name"), groupId,
                    Boolean.TRUE.equals(fields.getBoolean("isdefault")), fields));
        }
        return ids;
    }

    /** Adds the members the views lack: own members first, then shared ones; parents before children. */
    protected void importMembers(long modelId, long dimId, DimTypeBean dimType, Map<String, Long> viewIds, JSONArray members) {
        String entity = dimType.getMemberTreemodel();
        Map<String, DynamicObject> byViewAndLongNumber = new HashMap<>();
        Map<String, Long> baseMemberByNumber = new HashMap<>();
        for (DynamicObject member : BusinessDataServiceHelper.load(entity, "", new QFilter("dimension", "=", dimId).toArray())) {
            byViewAndLongNumber.put(member.getLong("view_id") + "|" + member.getString("longnumber"), member);
            baseMemberByNumber.putIfAbsent(member.getString("number"), member.getLong("member_id"));
        }
        Map<Long, Long> groupOfView = new HashMap<>();
        for (DynamicObject view : QueryServiceHelper.query("epbs_struct_view", "id,parent", new QFilter("dimension", "=", dimId).toArray())) {
            groupOfView.put(view.getLong("id"), view.getLong("parent"));
        }
        List<JSONObject> ordered = new ArrayList<>();
        for (int i = 0; members != null && i < members.size(); i++) {
            ordered.add(members.getJSONObject(i));
        }
        ordered.sort(Comparator.comparing((JSONObject m) -> isShare(m))
                .thenComparingInt(m -> depth(m.getJSONObject(ModelExportHandler.KEY_FIELDS).getString("longnumber"))));
        for (JSONObject json : ordered) {
            JSONObject fields = json.getJSONObject(ModelExportHandler.KEY_FIELDS);
            String number = fields.getString("number");
            String longNumber = fields.getString("longnumber");
            Long viewId = viewIds.get(json.getString(ModelExportHandler.KEY_VIEW));
            if (viewId == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("成员“%s”的视图不存在，不能导入。", "ModelImportHandler_5", BIZ), longNumber));
            }
            if (byViewAndLongNumber.containsKey(viewId + "|" + longNumber)) {
                continue;
            }
            DynamicObject parent = null;
            int cut = longNumber.lastIndexOf('!');
            if (cut > 0) {
                parent = byViewAndLongNumber.get(viewId + "|" + longNumber.substring(0, cut));
                if (parent == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("成员“%s”的上级不存在，不能导入。", "ModelImportHandler_6", BIZ), longNumber));
                }
            }
            Map<String, Object> values = new HashMap<>(fields);
            long baseMemberId;
            if (isShare(json)) {
                JSONObject ref = json.getJSONObject(ModelExportHandler.KEY_REFMEMBER);
                DynamicObject shared = byViewAndLongNumber.get(viewIds.get(ref.getString(ModelExportHandler.KEY_VIEW)) + "|" + ref.getString("longnumber"));
                if (shared == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("共享成员“%s”共享的成员不存在，不能导入。", "ModelImportHandler_7", BIZ), longNumber));
                }
                values.put("refmember", shared.getLong("id"));
                baseMemberId = shared.getLong("member_id");
            } else {
                Long existing = baseMemberByNumber.get(number);
                baseMemberId = existing != null && existing != 0L ? existing
                        : DimensionStructHelper.createBaseMember(dimType, number, fields.getString("name"), json.getJSONObject(ModelExportHandler.KEY_BASEMEMBER));
                baseMemberByNumber.putIfAbsent(number, baseMemberId);
            }
            DynamicObject created = DimensionStructHelper.createMember(dimType, modelId, dimId, viewId, groupOfView.getOrDefault(viewId, 0L), parent,
                    number, fields.getString("name"), baseMemberId, values);
            byViewAndLongNumber.put(viewId + "|" + longNumber, created);
        }
    }

    private static boolean isShare(JSONObject member) {
        return MemberRefTypeEnum.SHARE.getValue().equals(member.getJSONObject(ModelExportHandler.KEY_FIELDS).getString("reftype"))
                && member.getJSONObject(ModelExportHandler.KEY_REFMEMBER) != null;
    }

    private static int depth(String longNumber) {
        return longNumber == null ? 0 : longNumber.split("!").length;
    }
}
