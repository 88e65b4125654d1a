/*
 * Supplies default helpers that pick the starting dimension and structure view for a member F7
 * selection form. getDimensionFilter builds a query condition from the model, an optional business
 * model or domain, and an extra serialized condition. getDefaultDimensionId runs that condition
 * and takes the first dimension by dseq. getDefaultViewId chooses among the views that match the
 * parameter's view filter. It prefers the view of an already selected member, then the view
 * remembered for the user, then the earliest created view. The user memory bean is read from and
 * written back to the page cache of the form view that implementers return from getView.
 */
package kd.epm.epbs.formplugin.model.memberf7.face;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;

public interface IEpbsMemberTree {
    IFormView getView();

    /**
     * All conditions are joined with AND, so when both a business model and a domain are set, a
     * dimension id must be in both sets. A domain id of 0 means no domain is applied. The business
     * model's dimensions narrow the result only when that set is non-empty, but the domain's set
     * is applied even if it is empty.
     */
    default QFilter getDimensionFilter(MemberF7Parameter f7Parameter){
        QFilter qFilter = new QFilter("model","=",f7Parameter.getModelId());
        if (IDUtils.isNotNull(f7Parameter.getBizModelId())) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(f7Parameter.getModelId());
            BizModelBean bizModel = modelCache.getBizModelById(f7Parameter.getBizModelId());
            Set<Long> dimensions =new HashSet<>(bizModel.getDimensions());
            if (CollectionUtils.isNotEmpty(dimensions)) {
                qFilter.and("id","in",dimensions);
            }
        }
        if (f7Parameter.getDomainId() != 0) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(f7Parameter.getModelId());
            Set<Long> dimensions = modelCache.getBizModelDomainById(f7Parameter.getDomainId()).getDimensions();
            qFilter.and("id","in",dimensions);
        }
        //维度过滤
        String qfstr = f7Parameter.getDimensionQfilter();
        if (StringUtils.isNotEmpty(qfstr)) {
            // The extra condition arrives as a serialized string and is rebuilt into a QFilter
            // before it is added.
            qFilter.and(QFilter.fromSerializedString(qfstr));
        }
        return qFilter;
    }

    /**
     * Returns 0 instead of throwing when no dimension matches the filter.
     */
    default long getDefaultDimensionId(MemberF7Parameter f7Parameter){
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(f7Parameter.getModelId());
        // Because rows are ordered by dseq, the first row is the dimension with the lowest
        // sequence.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_dimension"), "id", getDimensionFilter(f7Parameter).toArray(), "dseq");
        if (!dynamicObjects.isEmpty()) {
            return dynamicObjects.get(0).getLong("id");
        }
        return 0;
    }

    /**
     * Throws KDBizException when the view filter matches no view; otherwise the result is always
     * one of the matched view ids.
     */
    default long getDefaultViewId(MemberF7Parameter f7Parameter) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(f7Parameter.getModelId());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_struct_view"), "id", f7Parameter.getViewFilter().toArray(), "createtime");
        if (!dynamicObjects.isEmpty()) {
            List<Long> viewIds = dynamicObjects.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            List<SelectedData> selectedMembers = f7Parameter.getSelectedMembers();
            if (selectedMembers != null) {
                // Only selected entries with property id 0 are used to locate a view, which leaves
                // out property members.
                Set<Long> ids = (selectedMembers.stream().filter(o -> o.getPropId() == 0)).map(SelectedData::getId).collect(Collectors.toSet());
                // A single row among the selected members is read, and its view is used only if it
                // is one of the allowed views.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne(f7Parameter.getEntityNumber(), "view", new QFilter("id", "in", ids).toArray());
                if (dynamicObject != null) {
                    long viewId = dynamicObject.getLong("view");
                    if (viewIds.contains(viewId)) {
                        return viewId;
                    }
                }
            }
            UserMemoryBean userMemoryBean = getUserMemoryBean(f7Parameter);
            Long viewId = (Long) userMemoryBean.get("dimview_" + f7Parameter.getDimensionId());
            // The bean is serialized back into the page cache so that later calls to
            // getUserMemoryBean can find it there.
            getView().getPageCache().put("epbs.usermemoryCache", ObjectSerialUtil.toByteSerialized(userMemoryBean));
            if(IDUtils.isNotNull(viewId) && viewIds.contains(viewId)){
                return viewId;
            }
            // Falls back to the first row, which is the earliest created view because the query is
            // ordered by createtime.
            return viewIds.get(0);
        }
        throw new KDBizException(ResManager.loadKDString("没有符合条件的视图。", "IEpbsMemberTree_1",
                "epm-epbs-formplugin", new Object[0]));
    }

    /**
     * The supplier builds a bean from the form's app id and the model id, and registers the field
     * "dimview_" plus the dimension id, which is the same key that getDefaultViewId reads.
     */
    default UserMemoryBean getUserMemoryBean(AbstractMemberF7Parameter f7Parameter) {
        return UserQuerySelectHelper.getUserMemoryCache(this.getView().getPageCache(), () -> {
            UserMemoryProp userMemoryProp = new UserMemoryProp(this.getView().getFormShowParameter().getAppId(), null);
            UserMemoryBean userMemoryBean = new UserMemoryBean(userMemoryProp, f7Parameter.getModelId());
            userMemoryProp.setF7Fields(Collections.singletonList("dimview_" + f7Parameter.getDimensionId()));
            return userMemoryBean;
        });
    }

}
