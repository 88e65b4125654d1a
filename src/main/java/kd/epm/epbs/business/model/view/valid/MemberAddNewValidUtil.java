package kd.epm.epbs.business.model.view.valid;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * Checks of a member that is to get new members under it.
 */
public class MemberAddNewValidUtil {
    /**
     * Throws (KDBizException) when members may not be added under the member: a shared member gets no
     * members of its own. A member the dimension does not have is refused when mustExist, else passed
     * (a member being made in the same action).
     */
    public static void check(EpbsModelCache modelCache, EpbsMemberCache memberCache, long memberId, boolean mustExist) {
        MemberBean member = memberCache.getMember(memberId);
        if (member == null) {
            if (mustExist) {
                throw new KDBizException(ResManager.loadKDString("上级成员不存在，可能已被删除，请刷新后重试。", "MemberAddNewValidUtil_0",
                        "epm-epbs-business"));
            }
            return;
        }
        boolean shared = member.getRefMemberId() != null && member.getRefMemberId() != 0L && !member.getRefMemberId().equals(member.getId());
        if (!shared) {
            DimTypeBean dimType = modelCache.getDimTypeByDimensionId(member.getDimensionId());
            if (dimType != null) {
                DynamicObject row = QueryServiceHelper.queryOne(modelCache.getMetaDataEntity(dimType.getMemberTreemodel()), "reftype",
                        new QFilter("id", "=", memberId).toArray());
                shared = row != null && MemberRefTypeEnum.SHARE.getValue().equals(row.getString("reftype"));
            }
        }
        if (shared) {
            throw new KDBizException(ResManager.loadKDString("共享成员不允许新增下级成员。", "MemberAddNewValidUtil_1", "epm-epbs-business"));
        }
    }
}
