package kd.epm.epbs.business.model.member;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.model.member.bean.ShareMember;
import kd.epm.epbs.business.model.view.bean.vo.MemberVO;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * Sharing members: a share member is a row of a view's member tree that stands for a member (its
 * refmember) under another parent, with the member's own data (base member). A shared member brings its
 * subtree: each member below it gets a share row under the share, in the same places.
 */
public class MemberShareHelper {
    /** What a share row takes over from the member it shares. */
    private static final List<String> COPIED = Arrays.asList("model", "dimension", "name", "shownumber", "member", "enable", "aggoprt",
            "storagetype", "datatype", "description", "shortname");

    /**
     * Of the members to share (by long number, and by parent number), those to store under an existing
     * member: the others hang under a member shared with them. Each must share a member of the dimension
     * (one given by number only is looked up among the own members of the view group), must not go under
     * itself or a member below it, and its parent must be an own member without a child of its number.
     */
    public static Map<String, MemberVO> getFirstLevelShareMemberMap(EpbsMemberCache memberCache, long viewGpId,
                                                                   Map<String, MemberVO> shareMemberMap, Map<String, List<MemberVO>> parentMemberMap) {
        Map<String, MemberVO> firstLevel = new LinkedHashMap<>();
        for (List<MemberVO> members : parentMemberMap.values()) {
            for (MemberVO member : members) {
                String longNumber = member.getLongNumber();
                String parentLongNumber = member.getParent() != null ? member.getParent().getLongNumber()
                        : longNumber.substring(0, Math.max(0, longNumber.lastIndexOf('!')));
                if (shareMemberMap.containsKey(parentLongNumber)) {
                    continue;
                }
                check(memberCache, viewGpId, member);
                firstLevel.put(longNumber, member);
            }
        }
        return firstLevel;
    }

    private static void check(EpbsMemberCache memberCache, long viewGpId, MemberVO member) {
        MemberBean parent = memberCache.getMember(member.getParentId());
        if (parent == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("上级成员“%s”不存在。", "MemberShareHelper_0", "epm-epbs-business"),
                    member.getParentNumber()));
        }
        if (parent.getRefMemberId() != null) {
            throw new KDBizException(ResManager.loadKDString("共享成员不允许新增下级成员。", "MemberShareHelper_5", "epm-epbs-business"));
        }
        MemberDao dao = MemberDaoFactory.getMemberDaoByDimensionId(parent.getDimensionId());
        if (member.getRefMemberId() == null) {
            DynamicObject own = QueryServiceHelper.queryOne(dao.getEntity(), "id", new QFilter("number", "=", member.getNumber())
                    .and("viewgp", "=", viewGpId).and("reftype", "=", MemberRefTypeEnum.ADDNEW.getValue()).toArray());
            member.setRefMemberId(own == null ? null : own.getLong("id"));
        }
        MemberBean ref = member.getRefMemberId() == null ? null : memberCache.getMember(member.getRefMemberId());
        if (ref != null && ref.getRefMemberId() != null) {
            // a share of a share stands for the member itself
            ref = memberCache.getMember(ref.getRefMemberId());
        }
        if (ref == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("共享的成员“%s”不存在。", "MemberShareHelper_1", "epm-epbs-business"),
                    member.getNumber()));
        }
        member.setRefMemberId(ref.getId());
        if (Arrays.asList(parent.getLongNumber().split("!")).contains(ref.getNumber())) {
            throw new KDBizException(String.format(ResManager.loadKDString("成员“%s”不能共享到其自身或其下级成员下。", "MemberShareHelper_2",
                    "epm-epbs-business"), ref.getNumber()));
        }
        if (QueryServiceHelper.exists(dao.getEntity(), new QFilter("parent", "=", parent.getId()).and("number", "=", ref.getNumber()).toArray())) {
            throw new KDBizException(String.format(ResManager.loadKDString("在目标节点下已经存在编码为“%s”的成员，不能共享。", "MemberShareHelper_3",
                    "epm-epbs-business"), ref.getNumber()));
        }
    }

    /**
     * The share members to store for these members to share, parents before children: each one last
     * under its parent (sequence: the parent's highest child sequence in seqMap, by parent id, plus one;
     * seqMap is kept up to date), then the share rows of its subtree in their places and order.
     */
    public static Collection<ShareMember> getShareMemberMap(Collection<MemberVO> firstLevelMembers, EpbsMemberCache memberCache,
                                                            Map<Integer, Integer> seqMap) {
        Map<String, ShareMember> shares = new LinkedHashMap<>();
        for (MemberVO member : firstLevelMembers) {
            MemberBean ref = memberCache.getMember(member.getRefMemberId());
            MemberBean parent = memberCache.getMember(member.getParentId());
            if (ref == null || parent == null) {
                continue;
            }
            ShareMember top = new ShareMember();
            top.setRefMemberId(ref.getId());
            top.setNumber(ref.getNumber());
            top.setLongNumber(parent.getLongNumber() + "!" + ref.getNumber());
            top.setLevel(parent.getLevel() + 1);
            top.setDseq(seqMap.merge((int) member.getParentId(), 1, Integer::sum));
            top.setViewId(parent.getViewId());
            top.setParentId(parent.getId());
            shares.put(top.getLongNumber(), top);
            MemberDao dao = MemberDaoFactory.getMemberDaoByDimensionId(ref.getDimensionId());
            for (DynamicObject row : QueryServiceHelper.query(dao.getEntity(), "id,number,longnumber,level,dseq,reftype,refmember",
                    new QFilter("view", "=", ref.getViewId()).and("longnumber", "like", ref.getLongNumber() + "!%").toArray(), "level,dseq")) {
                ShareMember share = new ShareMember();
                share.setRefMemberId(MemberRefTypeEnum.SHARE.getValue().equals(row.getString("reftype")) ? row.getLong("refmember") : row.getLong("id"));
                share.setNumber(row.getString("number"));
                share.setLongNumber(top.getLongNumber() + row.getString("longnumber").substring(ref.getLongNumber().length()));
                share.setParentLongNumber(share.getLongNumber().substring(0, share.getLongNumber().lastIndexOf('!')));
                share.setLevel(top.getLevel() + row.getInt("level") - ref.getLevel());
                share.setDseq(row.getInt("dseq"));
                share.setViewId(top.getViewId());
                shares.put(share.getLongNumber(), share);
            }
        }
        return shares.values();
    }

    /** The group of a view; 0 when there is no such view. */
    private static long viewGroupId(long modelId, long viewId) {
        ViewBean view = EpbsModelCacheHelper.get(modelId).getViewById(viewId);
        return view == null ? 0L : view.getGroupId();
    }

    /**
     * The records of the share members, by long number, ready to save (ids given, parents before
     * children). parentsOut receives the existing members that get share children.
     */
    public static Map<String, DynamicObject> getShareMemberMap(Collection<ShareMember> shareMembers, DimTypeBean dimType,
                                                              EpbsMemberCache memberCache, List<Long> parentsOut) {
        String entity = dimType.getMemberTreemodel();
        Set<Long> refIds = new HashSet<>();
        Set<Long> parentIds = new HashSet<>();
        Set<String> innerParents = new HashSet<>();
        for (ShareMember share : shareMembers) {
            refIds.add(share.getRefMemberId());
            if (share.getParentId() != 0L) {
                parentIds.add(share.getParentId());
            } else {
                innerParents.add(share.getParentLongNumber());
            }
        }
        Map<Object, DynamicObject> refs = BusinessDataServiceHelper.loadFromCache(entity, new QFilter("id", "in", refIds).toArray());
        Map<Object, DynamicObject> parents = BusinessDataServiceHelper.loadFromCache(entity, new QFilter("id", "in", parentIds).toArray());
        Map<String, DynamicObject> records = new LinkedHashMap<>();
        long[] ids = DBServiceHelper.genLongIds(entity, shareMembers.size());
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        int i = 0;
        for (ShareMember share : new ArrayList<>(shareMembers)) {
            DynamicObject ref = refs.get(share.getRefMemberId());
            DynamicObject parent = share.getParentId() != 0L ? parents.get(share.getParentId()) : records.get(share.getParentLongNumber());
            if (ref == null || parent == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("成员“%s”已不存在，不能共享。", "MemberShareHelper_4",
                        "epm-epbs-business"), share.getNumber()));
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
            for (String field : COPIED) {
                if (record.containsProperty(field)) {
                    record.set(field, ref.get(field));
                }
            }
            record.set("id", ids[i++]);
            record.set("view", parent.get("view"));
            record.set("viewgp", parent.get("viewgp") != null ? parent.get("viewgp") : viewGroupId(ref.getLong("model"), share.getViewId()));
            record.set("number", share.getNumber());
            record.set("longnumber", share.getLongNumber());
            record.set("level", share.getLevel());
            record.set("dseq", share.getDseq());
            record.set("isleaf", !innerParents.contains(share.getLongNumber()));
            record.set("parent", parent);
            record.set("refmember", ref);
            record.set("reftype", MemberRefTypeEnum.SHARE.getValue());
            record.set("creator", userId);
            record.set("createtime", now);
            record.set("modifier", userId);
            record.set("modifytime", now);
            records.put(share.getLongNumber(), record);
            if (share.getParentId() != 0L && !parentsOut.contains(share.getParentId())) {
                parentsOut.add(share.getParentId());
            }
        }
        return records;
    }
}
