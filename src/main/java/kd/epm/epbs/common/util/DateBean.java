package kd.epm.epbs.common.util;

/**
 * A date as year, month (1 to 12) and day.
 */
public class DateBean {
    private final int year;
    private final int month;
    private final int day;

    public DateBean(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
