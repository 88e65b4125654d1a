package kd.epm.epbs.business.permission.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of a data role's assignment grid: the members it names (one per part of the authorization row),
 * the permissions it gives (bits of DataPermValEnum) and its stored record (0 before it is saved).
 */
public class TabRowBean implements Serializable {
    private final List<PermMemberBean> permMemberBeanList = new ArrayList<>();
    private int permVal;
    private Long pkId = 0L;

    public List<PermMemberBean> getPermMemberBeanList() {
        return permMemberBeanList;
    }

    public int getPermVal() {
        return permVal;
    }

    public void setPermVal(int permVal) {
        this.permVal = permVal;
    }

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId == null ? 0L : pkId;
    }
}
