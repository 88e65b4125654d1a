package kd.epm.epbs.business.model.view.context;

import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * What an import of members into one view of a dimension works with: the member sheet of the view
 * (MemberContext), whether existing members are updated, and the entities the members are saved in.
 */
public class SaveMemberContext extends MemberContext {
    private static final String BASE_MEMBER_ENTITY = "epbs_basemember";

    public SaveMemberContext(EpbsModelCache modelCache, Long dimensionId, Long viewId) {
        super(modelCache, IDUtils.toLong(dimensionId), IDUtils.toLong(viewId));
    }

    /** The member tree entity of the dimension's type (a member's row in a view). */
    public String getMemberTreeEntity() {
        return getModelCache().getMetaDataEntity(getDimType().getMemberTreemodel());
    }

    /** The entity of the members' own data (one row per member, shared by its rows of all views). */
    public String getBaseMemberEntity() {
        String entity = getDimType().getBaseMemberModel();
        return getModelCache().getMetaDataEntity(StringUtils.isEmpty(entity) ? BASE_MEMBER_ENTITY : entity);
    }
}
