package kd.epm.epbs.business.model.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * The consolidation view groups of entity dimensions. Every view of such a group consolidates its
 * entities into one top member, the dimension's own (numbered and named as the dimension), so a view of
 * the group that has no member yet gets that top member; views that hold members are left as they are.
 */
public class ConsolidationServiceHelper {

    /** Makes sure every view of the consolidation view group has its consolidation top member. */
    public static void createConsolidation(EpbsModelCache modelCache, long viewId) {
        String viewEntity = modelCache.getMetaDataEntity("epbs_struct_view");
        DynamicObject group = QueryServiceHelper.queryOne(viewEntity, "model,dimension,isgroup,isconsolidation",
                new QFilter("id", "=", viewId).toArray());
        if (group == null || !group.getBoolean("isgroup") || !group.getBoolean("isconsolidation")) {
            return;
        }
        long modelId = group.getLong("model");
        long dimId = group.getLong("dimension");
        DimTypeBean dimType = modelCache.getDimTypeByDimensionId(dimId);
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle(dimId, modelCache.getMetaDataEntity("epbs_dimension"));
        if (dimType == null || dimType.getMemberTreemodel() == null || dimType.getBaseMemberModel() == null || dimension == null) {
            return;
        }
        String entity = dimType.getMemberTreemodel();
        String number = dimension.getString("number");
        Object name = dimension.get("name");
        for (DynamicObject view : QueryServiceHelper.query(viewEntity, "id", new QFilter("parent", "=", viewId).and("isgroup", "=", false).toArray())) {
            long memberViewId = view.getLong("id");
            if (QueryServiceHelper.exists(entity, new QFilter("view", "=", memberViewId).toArray())) {
                continue;
            }
            // the base member of the top member is shared by the dimension's views
            DynamicObject same = QueryServiceHelper.queryOne(entity, "member",
                    new QFilter("dimension", "=", dimId).and("number", "=", number).toArray());
            long baseMemberId = same == null || same.getLong("member") == 0L
                    ? DimensionStructHelper.createBaseMember(dimType, number, name, null) : same.getLong("member");
            DimensionStructHelper.createMember(dimType, modelId, dimId, memberViewId, viewId, null, number, name, baseMemberId, null);
        }
    }
}
