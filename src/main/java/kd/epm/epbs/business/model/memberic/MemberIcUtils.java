package kd.epm.epbs.business.model.memberic;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.member.MemberDao;
import kd.epm.epbs.business.model.member.MemberDaoFactory;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * Rules of internal company members. An internal company member that stands for an entity member
 * (refentityid set on the member or on its own data) mirrors that entity, so nothing is added under it
 * here; the other members (such as the root) take new children. A share member takes none.
 */
public class MemberIcUtils {
    /** Whether adding a child under the member is refused. */
    public static boolean checkIcAddValid(MemberBean member) {
        if (member == null || member.getRefMemberId() != null) {
            return true;
        }
        MemberDao dao = MemberDaoFactory.getMemberDaoByDimensionId(member.getDimensionId());
        if (dao == null) {
            return true;
        }
        DynamicObjectCollection rows = dao.getData(new QFilter("id", "=", member.getId()), "refentityid,member.refentityid as baserefentityid", 0, 1, null);
        if (rows.isEmpty()) {
            return true;
        }
        DynamicObject row = rows.get(0);
        return row.getLong("refentityid") != 0L || row.getLong("baserefentityid") != 0L;
    }
}
