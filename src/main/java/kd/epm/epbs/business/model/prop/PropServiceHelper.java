package kd.epm.epbs.business.model.prop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.PropScopeEnum;
import kd.epm.epbs.common.enums.model.PropTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * The custom properties (epbs_propertydefined) a view group of a dimension shows: the common ones, and
 * the private ones whose view groups (viewgpids) include the group; in the order they were created.
 */
public class PropServiceHelper {
    private static final String PROPERTY = "epbs_propertydefined";

    /** The properties of the dimension the view group shows, of the given type only (null: of every type). */
    public static Collection<PropBean> filterPropBeans(long modelId, long dimensionId, PropTypeEnum propType, Long viewGpId) {
        Set<Long> privateIds = privateIdsOf(modelId, dimensionId, viewGpId);
        List<PropBean> props = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(PROPERTY, "id,number,name,datatype,scope",
                new QFilter("model", "=", modelId).and("dimension", "=", dimensionId).toArray(), "createtime,id")) {
            if (propType != null && !propType.getValue().equals(row.getString("datatype"))) {
                continue;
            }
            boolean isPrivate = PropScopeEnum.PRIVATE.getValue().equals(row.getString("scope"));
            if (!isPrivate || privateIds.contains(row.getLong("id"))) {
                props.add(new PropBean(row.getLong("id"), row.getString("number"), row.getString("name"), row.getString("datatype"),
                        isPrivate ? PropScopeEnum.PRIVATE : PropScopeEnum.COMMOM));
            }
        }
        return props;
    }

    /** The ids of the properties a view (or view group) shows; none when the view is not found. */
    public static List<Long> getPropsIdList(Long modelId, Long viewId) {
        List<Long> ids = new ArrayList<>();
        if (modelId == null || viewId == null) {
            return ids;
        }
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        ViewBean view = modelCache.getViewById(viewId);
        DimensionBean dimension = modelCache.getDimensionByViewId(viewId);
        if (view == null || dimension == null) {
            return ids;
        }
        long groupId = view.isGroup() ? view.getId() : view.getGroupId();
        for (PropBean prop : filterPropBeans(modelId, dimension.getId(), null, groupId)) {
            ids.add(prop.getId());
        }
        return ids;
    }

    /** The private properties of the dimension that list the view group among theirs. */
    private static Set<Long> privateIdsOf(long modelId, long dimensionId, Long viewGpId) {
        Set<Long> ids = new HashSet<>();
        if (viewGpId == null || viewGpId == 0L) {
            return ids;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimensionId)
                .and("scope", "=", PropScopeEnum.PRIVATE.getValue()).and("viewgpids.fbasedataid_id", "=", viewGpId);
        for (DynamicObject row : QueryServiceHelper.query(PROPERTY, "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
