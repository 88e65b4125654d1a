package kd.epm.epbs.business.erp.enums;

/**
 * The state of one target of a distribution scheme, from the record of the scheme's current batch.
 */
public enum McSchemeTarStatusEnum {
    WAIT("0"), DISTRIBUTING("1"), WAIT_RECEIVE("2"), DISTRUBATE_FAIL("3"), RECEIVED("4"), CANCEL("5");

    private final String number;

    McSchemeTarStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The target's state for its record's state (never null). */
    public static McSchemeTarStatusEnum getByRecordStatus(String recordStatus) {
        McSchemeRecordStatusEnum s = McSchemeRecordStatusEnum.getStatus(recordStatus);
        if (McSchemeRecordStatusEnum.isFail(s.getNumber())) {
            return DISTRUBATE_FAIL;
        }
        switch (s) {
            case WAIT_RECEIVE:
                return WAIT_RECEIVE;
            case ALL_RECEIVE:
            case PORTION_RECEIVE:
                return RECEIVED;
            case CANCEL:
                return CANCEL;
            default:
                return DISTRIBUTING;
        }
    }
}
