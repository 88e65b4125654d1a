package kd.epm.epbs.business.erp.enums;

import java.util.Arrays;

/**
 * The state of a distribution or report-up record: new, data taken (snapshot, integration), waiting for
 * the receiver, failed at a step, received in whole or part, cancelled.
 */
public enum McSchemeRecordStatusEnum {
    NULL("0"), SNAPSHOT_SUCCESS("1"), INTEGRATION_SUCCESS("2"), WAIT_RECEIVE("3"), VALIDATE_FAIL("4"), SNAPSHOT_FAIL("5"),
    INTEGRATION_FAIL("6"), NOTICE_FAIL("7"), ALL_RECEIVE("8"), PORTION_RECEIVE("9"), CANCEL("C");

    private final String number;

    McSchemeRecordStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The state of this number; NULL for an unknown or empty number. */
    public static McSchemeRecordStatusEnum getStatus(String number) {
        return Arrays.stream(values()).filter(s -> s.number.equals(number)).findFirst().orElse(NULL);
    }

    public static boolean isFail(String number) {
        McSchemeRecordStatusEnum s = getStatus(number);
        return s == VALIDATE_FAIL || s == SNAPSHOT_FAIL || s == INTEGRATION_FAIL || s == NOTICE_FAIL;
    }
}
