/*
 * Builds shared members through the three steps of MemberShareHelper. First come the first-level
 * shares of a MemberVO map, then the subtree each share brings along, ordered by the target view's
 * sequence map, and last the tree records, which are saved and read back from view 61. Each step
 * takes the member cache of model 10, dimension 50 and feeds the next. A share that would put a
 * member under its own descendant is refused at the first step.
 */
package kd.epm.epbs.business.model.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.business.model.member.bean.ShareMember;
import kd.epm.epbs.business.model.view.bean.vo.MemberVO;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

class MemberShareHelperTest extends HostTry {
    @BeforeEach
    void members() {
        run("data member-actions.json");
    }

    /**
     * Gives a one-entry map of a new member that refers to refId, keyed by its own long number.
     * For example, share(71, "P1", 82, "Y") yields the key "Y!P1" with parent id 82.
     */
    private static Map<String, MemberVO> share(long refId, String number, long parentId, String parentLongNumber) {
        MemberVO parent = new MemberVO();
        parent.setId(parentId);
        parent.setLongNumber(parentLongNumber);
        MemberVO member = new MemberVO();
        member.setRefMemberId(refId);
        member.setNumber(number);
        member.setLongNumber(parentLongNumber + "!" + number);
        member.setParentId(parentId);
        member.setParent(parent);
        Map<String, MemberVO> map = new LinkedHashMap<>();
        map.put(member.getLongNumber(), member);
        return map;
    }

    @Test
    void sharedMemberBringsItsSubtree() {
        EpbsMemberCache cache = EpbsMemberCacheHelper.get(10L, 50L);
        Map<String, MemberVO> members = share(71L, "P1", 82L, "Y");
        // The second map groups the members being shared by the long number of their parent ("Y"
        // here).
        Collection<MemberVO> first = MemberShareHelper.getFirstLevelShareMemberMap(cache, 59L, members,
                Map.of("Y", new ArrayList<>(members.values()))).values();
        // The sequence map of view 61 decides the dseq that each shared member gets in that view.
        Collection<ShareMember> shares = MemberShareHelper.getShareMemberMap(first, cache, cache.getSeqMap(61L));
        // Filled by the last step with the ids of the parents that receive shares.
        List<Long> parents = new ArrayList<>();
        Map<String, DynamicObject> records = MemberShareHelper.getShareMemberMap(shares,
                EpbsModelCacheHelper.get(10L).getDimTypeByDimensionId(50L), cache, parents);
        SaveServiceHelper.save(records.values().toArray(new DynamicObject[0]));
        assertEquals(List.of(82L), parents);
        // Trace: P1 lands at Y!P1 at level 2. Its children P11 and P12 follow at level 3 with dseq
        // 1 and 2. Each refers to its original (71, 72, 73) and to that original's base member
        // (171 to 173), and only P1 is a non-leaf.
        assertEquals("[{number=P1, longnumber=Y!P1, level=2, dseq=1, isleaf=false, refmember=71, member=171}, "
                        + "{number=P11, longnumber=Y!P1!P11, level=3, dseq=1, isleaf=true, refmember=72, member=172}, "
                        + "{number=P12, longnumber=Y!P1!P12, level=3, dseq=2, isleaf=true, refmember=73, member=173}]",
                QueryServiceHelper.query("epbs_custommembertree", "number,longnumber,level,dseq,isleaf,refmember,member",
                        new QFilter("longnumber", "like", "Y!%").and("reftype", "=", "1").and("view", "=", 61L).toArray(), "level,dseq").toString());
        // a member cannot go under itself
        Map<String, MemberVO> loop = share(70L, "All", 71L, "All!P1");
        // 70 has long number "All", and the target All!P1 lies beneath it, so sharing it there
        // would loop.
        assertThrows(KDBizException.class, () -> MemberShareHelper.getFirstLevelShareMemberMap(cache, 59L, loop,
                Map.of("P1", new ArrayList<>(loop.values()))));
    }
}
