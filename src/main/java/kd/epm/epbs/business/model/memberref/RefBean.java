package kd.epm.epbs.business.model.memberref;

import java.io.Serializable;

/**
 * One reference found: the member (or property value) referred to and what refers to it.
 */
public class RefBean implements Serializable {
    private final Long memberId;
    private final String bizMsg;

    public RefBean(Long memberId, String bizMsg) {
        this.memberId = memberId;
        this.bizMsg = bizMsg;
    }

    /** The member referred to; with property values checked, the id of the property value. */
    public Long getMemberId() {
        return memberId;
    }

    /** What refers to it, as shown to the user. */
    public String getBizMsg() {
        return bizMsg;
    }
}
