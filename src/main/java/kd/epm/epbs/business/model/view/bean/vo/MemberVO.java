/*
 * Plain mutable bean for a member's fields; no accessor checks, converts or derives any value.
 */
package kd.epm.epbs.business.model.view.bean.vo;

import java.io.Serializable;

/**
 * A member as a page hands it over for an action on the member tree: its place (parent, long number,
 * level, sequence, view) and, for a member to be shared, the member it shares.
 */
public class MemberVO implements Serializable {
    private long id;
    /**
     * Boxed, so it reads null when never set, unlike id, viewId and parentId, which are primitives
     * and read 0.
     */
    private Integer level;
    private String number;
    private String longNumber;
    private Integer seq;
    private long viewId;
    /**
     * Null unless set; the class itself does not tie a value here to share being true.
     */
    private Long refMemberId;
    /**
     * parentId, parent and parentNumber are three separate fields and no setter updates the
     * others, so a caller filling one must keep the rest consistent itself.
     */
    private long parentId;
    private MemberVO parent;
    private String parentNumber;
    private boolean share;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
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

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public long getViewId() {
        return viewId;
    }

    public void setViewId(long viewId) {
        this.viewId = viewId;
    }

    public Long getRefMemberId() {
        return refMemberId;
    }

    public void setRefMemberId(Long refMemberId) {
        this.refMemberId = refMemberId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    /**
     * May be null even when parentId is nonzero, since the two are set separately.
     */
    public MemberVO getParent() {
        return parent;
    }

    public void setParent(MemberVO parent) {
        this.parent = parent;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    /**
     * False until setShare(true) is called.
     */
    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }
}
