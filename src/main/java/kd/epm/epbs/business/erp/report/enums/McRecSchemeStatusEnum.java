package kd.epm.epbs.business.erp.report.enums;

import java.util.Arrays;

/**
 * The state of a data receive at the group: codes ordered so that a code after WAIT's means the receive
 * was handled.
 */
public enum McRecSchemeStatusEnum {
    NULL("0"), WAIT("1"), EXCEPTION("2"), PORTION_RECEIVE("3"), ALL_RECEIVE("4"), CANCEL_RECEIVE("5");

    private final String code;

    McRecSchemeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The state of this code; NULL for an unknown code. */
    public static McRecSchemeStatusEnum getByCode(String code) {
        return Arrays.stream(values()).filter(s -> s.code.equals(code)).findFirst().orElse(NULL);
    }
}
