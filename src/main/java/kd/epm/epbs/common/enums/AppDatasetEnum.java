package kd.epm.epbs.common.enums;

/**
 * The entities an app keeps its data sets and its business models ("big models") in. An app without them
 * (CM, RPT, an unknown app) is NONE: both entities null.
 */
public enum AppDatasetEnum {
    BGMD("bgmd", "epbs_bizmodel", "eb_businessmodel"),
    BG("bg", "epbs_bizmodel", null),
    EMR("emr", "epbs_bizmodel", "emr_businessdomain"),
    NONE(null, null, null);

    private final String appNum;
    private final String datasetEntity;
    private final String bigModelEntity;

    AppDatasetEnum(String appNum, String datasetEntity, String bigModelEntity) {
        this.appNum = appNum;
        this.datasetEntity = datasetEntity;
        this.bigModelEntity = bigModelEntity;
    }

    public String getAppNum() {
        return appNum;
    }

    /** The entity of the app's data sets (business models of a model); null when it has none. */
    public String getDatasetEntity() {
        return datasetEntity;
    }

    /** The entity of the app's business models that distribution works on; null when it has none. */
    public String getBigModelEntity() {
        return bigModelEntity;
    }

    /** The entry of the app (any case); NONE for an app without data sets, never null. */
    public static AppDatasetEnum getByNumber(String appNum) {
        for (AppDatasetEnum e : values()) {
            if (e.appNum != null && e.appNum.equalsIgnoreCase(appNum)) {
                return e;
            }
        }
        return NONE;
    }
}
