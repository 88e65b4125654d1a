package kd.epm.epbs.business.model.member;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * The reader of the member rows of a dimension type (its member tree entity).
 */
public class MemberDaoFactory {
    public static MemberDao getMemberDao(DimTypeBean dimType) {
        return new MemberDao(dimType.getMemberTreemodel());
    }

    /** The reader of a dimension's members; null when there is no such dimension. */
    public static MemberDao getMemberDaoByDimensionId(long dimensionId) {
        DynamicObject dimension = QueryServiceHelper.queryOne("epbs_dimension", "model", new QFilter("id", "=", dimensionId).toArray());
        if (dimension == null) {
            return null;
        }
        String entity = EpbsModelCacheHelper.get(dimension.getLong("model")).getMemberTreeModelByDimensionId(dimensionId);
        return entity == null ? null : new MemberDao(entity);
    }
}
