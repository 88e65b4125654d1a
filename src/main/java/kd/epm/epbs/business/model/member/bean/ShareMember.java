package kd.epm.epbs.business.model.member.bean;

import java.io.Serializable;

/**
 * A share member to be stored: a row of a view's member tree that shares another member (refMemberId).
 * Its parent is an existing member (parentId) or, inside a shared subtree, another share member to be
 * stored (parentLongNumber, parentId 0).
 */
public class ShareMember implements Serializable {
    private long refMemberId;
    private String number;
    private String longNumber;
    private int level;
    private int dseq;
    private long viewId;
    private long parentId;
    private String parentLongNumber;

    public long getRefMemberId() {
        return refMemberId;
    }

    public void setRefMemberId(long refMemberId) {
        this.refMemberId = refMemberId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public long getViewId() {
        return viewId;
    }

    public void setViewId(long viewId) {
        this.viewId = viewId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getParentLongNumber() {
        return parentLongNumber;
    }

    public void setParentLongNumber(String parentLongNumber) {
        this.parentLongNumber = parentLongNumber;
    }
}
