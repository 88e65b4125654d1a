package kd.epm.epbs.business.permission.data.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * The members of a dimension the current user may manage (data management permission). The members are
 * managed by the model's administrators (epbs_model_admin rows of the model for the user, admin type
 * model): they may manage every member of every dimension of the model. No stored grant gives anyone
 * else a member, so every dimension counts as under management control and a user who is not an
 * administrator of the model manages none of its members.
 */
public class DimMemManagerPermHelper {
    private static boolean isModelAdmin(long modelId) {
        return QueryServiceHelper.exists("epbs_model_admin", new QFilter("model", "=", modelId)
                .and("user", "=", RequestContext.get().getCurrUserId())
                .and("admintype", "=", BizAdminTypeEnum.EPBS_MODEL.getValue()).toArray());
    }

    /** A condition no member row meets. */
    private static QFilter none() {
        return new QFilter("id", "=", 0L);
    }

    /** The members of the view the user may manage, as a condition on the member tree entity. */
    public static QFilter getQf(long modelId, Long dimensionId, long viewId) {
        return isModelAdmin(modelId) ? new QFilter("view", "=", viewId) : none();
    }

    /**
     * The members of the view to show in a tree: those the user may manage and the members above them.
     * A user manages all of a view or none of it, so these are the managed members.
     */
    public static QFilter getQf2Tree(long modelId, Long dimensionId, long viewId) {
        return getQf(modelId, dimensionId, viewId);
    }

    /** The members of the view group the user may manage. */
    public static QFilter getQfWithViewGp(long modelId, Long dimensionId, Long viewGpId) {
        return isModelAdmin(modelId) ? new QFilter("viewgp", "=", viewGpId) : none();
    }

    /** The ids (as text) of the members of the view the user may manage. */
    public static Collection<String> getStringIds(long modelId, long dimensionId, long viewId) {
        List<String> ids = new ArrayList<>();
        String entity = EpbsModelCacheHelper.get(modelId).getMemberTreeModelByDimensionId(dimensionId);
        if (entity == null || !isModelAdmin(modelId)) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter("view", "=", viewId).toArray())) {
            ids.add(String.valueOf(row.getLong("id")));
        }
        return ids;
    }

    /** The members among these the user may manage, in the order given. */
    public static Collection<Long> getIds(long modelId, Long dimensionId, Collection<Long> memberIds) {
        return isModelAdmin(modelId) ? new ArrayList<>(memberIds) : new ArrayList<>();
    }

    /** Whether the dimension is under management control for the user: then only administrators may change its views. */
    public static boolean hasAuthSet(long modelId, Long dimensionId) {
        return !isModelAdmin(modelId);
    }

    /** Whether the user may not manage the member. */
    public static boolean isNoPerm(long modelId, Long dimensionId, long memberId) {
        return !isModelAdmin(modelId);
    }

    /** Refuses when the user may not manage the member. */
    public static void check(long modelId, long dimensionId, long memberId) {
        if (isNoPerm(modelId, dimensionId, memberId)) {
            MemberBean member = EpbsMemberCacheHelper.get(modelId, dimensionId).getMember(memberId);
            throw new KDBizException(String.format(ResManager.loadKDString("没有维度成员“%s”的数据管理权，请联系管理员。", "DimMemManagerPermHelper_0",
                    "epm-epbs-business"), member == null ? String.valueOf(memberId) : member.getNumber()));
        }
    }
}
