package kd.epm.epbs.business.permission.bean;

import java.io.Serializable;

/**
 * A member an assignment of a data role names: the stored row of it (pkId, 0 before it is saved) and the
 * member's id.
 */
public class PermMemberBean implements Serializable {
    private long pkId;
    private String memberid;

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public String getMemberid() {
        return memberid;
    }

    public void setMemberid(String memberid) {
        this.memberid = memberid;
    }
}
