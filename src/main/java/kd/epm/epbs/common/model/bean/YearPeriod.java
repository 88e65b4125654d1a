package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

/**
 * A period of a given year, as a period selector lists it under the year: the year member, the period
 * member and the year's number (the year its dates fall in).
 */
public class YearPeriod implements Serializable {
    private long yearId;
    private long periodId;
    private String yearNumber;

    public YearPeriod() {
    }

    public YearPeriod(long yearId, long periodId, String yearNumber) {
        this.yearId = yearId;
        this.periodId = periodId;
        this.yearNumber = yearNumber;
    }

    public long getYearId() {
        return yearId;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public String getYearNumber() {
        return yearNumber;
    }

    public void setYearNumber(String yearNumber) {
        this.yearNumber = yearNumber;
    }
}
