package kd.epm.epbs.business.model.bizmodel.er;

/**
 * A value of a base-data field as the data model editor keeps it while it is edited (in the page cache,
 * as JSON): the value, the key of the grid row showing it, whether it was loaded ("1") or added ("0"),
 * and whether it is in use.
 */
public class RelationViewBaseDatasBean {
    private String bdValue;
    private String bdVid;
    private String bdVflag;
    private Boolean bdEnableFlag;

    public String getBdValue() {
        return bdValue;
    }

    public void setBdValue(String bdValue) {
        this.bdValue = bdValue;
    }

    public String getBdVid() {
        return bdVid;
    }

    public void setBdVid(String bdVid) {
        this.bdVid = bdVid;
    }

    public String getBdVflag() {
        return bdVflag;
    }

    public void setBdVflag(String bdVflag) {
        this.bdVflag = bdVflag;
    }

    public Boolean getBdEnableFlag() {
        return bdEnableFlag;
    }

    public void setBdEnableFlag(boolean bdEnableFlag) {
        this.bdEnableFlag = bdEnableFlag;
    }
}
