package kd.epm.epbs.business.log.olap;

import java.io.Serializable;

/**
 * The operation behind a change of a cell: its type, who did it, and what it was done on (target and its
 * number).
 */
public class OlapOpLog implements Serializable {
    private String optype;
    private long userId;
    private String username;
    private String optarget;
    private String optargetnum;

    public String getOptype() {
        return optype;
    }

    public void setOptype(String optype) {
        this.optype = optype;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getOptarget() {
        return optarget;
    }

    public void setOptarget(String optarget) {
        this.optarget = optarget;
    }

    public String getOptargetnum() {
        return optargetnum;
    }

    public void setOptargetnum(String optargetnum) {
        this.optargetnum = optargetnum;
    }
}
