package kd.epm.epbs.business.model.action;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * An action of the dimension manager on members of a view, run from the page that shows them.
 */
public abstract class AbstractMemberAction {
    protected final IFormView view;
    protected final long modelId;
    protected final Long dimensionId;
    protected final Long viewId;
    protected final Long[] memberIds;

    protected AbstractMemberAction(IFormView view, long modelId, Long dimensionId, Long viewId, Long[] memberIds) {
        this.view = view;
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.viewId = viewId;
        this.memberIds = memberIds == null ? new Long[0] : memberIds;
    }

    public abstract void doAction();

    protected EpbsModelCache getModelCache() {
        return EpbsModelCacheHelper.get(modelId);
    }

    protected EpbsMemberCache getMemberCache() {
        return EpbsMemberCacheHelper.get(modelId, dimensionId);
    }

    /** The member tree entity of the dimension. */
    protected String getMemberEntity() {
        return getModelCache().getMemberTreeModelByDimensionId(dimensionId);
    }

    /** These members of the view, in the order given; ids of no member of the view are left out. */
    protected List<MemberBean> getMembers(Long... ids) {
        List<MemberBean> members = new ArrayList<>();
        EpbsMemberCache memberCache = getMemberCache();
        for (Long id : ids) {
            MemberBean member = id == null ? null : memberCache.getMember(id);
            if (member != null && member.getViewId() == viewId) {
                members.add(member);
            }
        }
        return members;
    }
}
