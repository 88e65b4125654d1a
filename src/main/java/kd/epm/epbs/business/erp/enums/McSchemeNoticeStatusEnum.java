package kd.epm.epbs.business.erp.enums;

/**
 * The state of a distribution notice at the receiving tenant: none yet, waiting to be received,
 * received, cancelled by the sender.
 */
public enum McSchemeNoticeStatusEnum {
    NULL("0"), NOTICE("1"), RECEIVED("2"), CANCEL("3");

    private final String code;

    McSchemeNoticeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
