package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

/**
 * A member's value of one custom property: the value's number and the text shown for it (for a value
 * picked from a list, the value's number and name; for a typed value, the value itself).
 */
public class MemberPropBean implements Serializable {
    private final String propValueNumber;
    private final String showPropValueName;

    public MemberPropBean(String propValueNumber, String showPropValueName) {
        this.propValueNumber = propValueNumber;
        this.showPropValueName = showPropValueName;
    }

    public String getPropValueNumber() {
        return propValueNumber;
    }

    public String getShowPropValueName() {
        return showPropValueName;
    }
}
