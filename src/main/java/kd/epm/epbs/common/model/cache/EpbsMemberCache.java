package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * The members of one dimension of a model: rows of the member tree entity of the dimension's type, read
 * from the store when asked for.
 */
public class EpbsMemberCache {
    private static final String FIELDS = "id,number,name,shownumber,longnumber,view,dimension,parent,member,refmember,dseq,level";
    private final long dimensionId;
    private final String entity;

    public EpbsMemberCache(long modelId, long dimensionId) {
        this.dimensionId = dimensionId;
        this.entity = EpbsModelCacheHelper.get(modelId).getMemberTreeModelByDimensionId(dimensionId);
    }

    private List<MemberBean> query(QFilter filter, String orderBy) {
        List<MemberBean> members = new ArrayList<>();
        if (entity == null) {
            return members;
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, FIELDS, new QFilter("dimension", "=", dimensionId).and(filter).toArray(), orderBy)) {
            MemberBean m = new MemberBean();
            m.setId(row.getLong("id"));
            m.setNumber(row.getString("number"));
            m.setName(row.getString("name"));
            m.setShowNumber(row.getString("shownumber"));
            m.setLongNumber(row.getString("longnumber"));
            m.setViewId(row.getLong("view"));
            m.setDimensionId(row.getLong("dimension"));
            m.setParentId(row.getLong("parent"));
            m.setBaseMemberId(row.getLong("member"));
            m.setRefMemberId(row.getLong("refmember") == 0L ? null : row.getLong("refmember"));
            m.setDseq(row.getInt("dseq"));
            m.setLevel(row.getInt("level"));
            members.add(m);
        }
        return members;
    }

    /** A member by id; null when the dimension has none of it. */
    public MemberBean getMember(Long id) {
        List<MemberBean> members = query(new QFilter("id", "=", id), null);
        return members.isEmpty() ? null : members.get(0);
    }

    /** The member of this number, for a dimension without views (one member of a number). */
    public MemberBean getMemberOnlyForNotHasViewDim(String number) {
        List<MemberBean> members = query(new QFilter("number", "=", number), "id");
        return members.isEmpty() ? null : members.get(0);
    }

    /** The members (in any view) whose own data is one of these base members. */
    public List<MemberBean> getMembersByBaseMemberIds(Collection<Long> baseMemberIds, Long viewId) {
        QFilter filter = new QFilter("member", "in", baseMemberIds);
        return query(viewId == null ? filter : filter.and("view", "=", viewId), "id");
    }

    /** For each parent member (id) of the view, the highest sequence of its children. */
    public Map<Integer, Integer> getSeqMap(long viewId) {
        Map<Integer, Integer> map = new HashMap<>();
        for (MemberBean m : query(new QFilter("view", "=", viewId), null)) {
            map.merge((int) m.getParentId(), m.getDseq() == null ? 0 : m.getDseq(), Math::max);
        }
        return map;
    }

    /** The numbers, in lower case, of the members in the views of a view group. */
    public Set<String> getLowerCaseNumbeSet(long viewGroupId) {
        Set<String> numbers = new HashSet<>();
        if (entity != null) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "number", new QFilter("dimension", "=", dimensionId)
                    .and("viewgp", "=", viewGroupId).toArray())) {
                numbers.add(row.getString("number").toLowerCase());
            }
        }
        return numbers;
    }
}
