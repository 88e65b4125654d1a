package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

/**
 * A value a base-data field of a business model may take (a row of dimbasedatas): the value, the base
 * data object and field it is of, and whether it is in use in the model's data.
 */
public class RelationFieldBaseDatasBean implements Serializable {
    private final String bdValue;
    private final long bdObjectId;
    private final String bdObjectName;
    private final String bdFieldNumber;
    private final String bdFieldName;
    private final boolean bdIsCustom;
    private final boolean bdEnableFlag;

    public RelationFieldBaseDatasBean(String bdValue, long bdObjectId, String bdObjectName, String bdFieldNumber, String bdFieldName,
                                      boolean bdIsCustom, boolean bdEnableFlag) {
        this.bdValue = bdValue;
        this.bdObjectId = bdObjectId;
        this.bdObjectName = bdObjectName;
        this.bdFieldNumber = bdFieldNumber;
        this.bdFieldName = bdFieldName;
        this.bdIsCustom = bdIsCustom;
        this.bdEnableFlag = bdEnableFlag;
    }

    public String getBdValue() {
        return bdValue;
    }

    public long getBdObjectId() {
        return bdObjectId;
    }

    public String getBdObjectName() {
        return bdObjectName;
    }

    public String getBdFieldNumber() {
        return bdFieldNumber;
    }

    public String getBdFieldName() {
        return bdFieldName;
    }

    public boolean isBdIsCustom() {
        return bdIsCustom;
    }

    /** Whether the value is in use: the model was enabled with it. */
    public boolean getBdEnableFlag() {
        return bdEnableFlag;
    }
}
