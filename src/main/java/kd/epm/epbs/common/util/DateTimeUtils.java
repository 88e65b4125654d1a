package kd.epm.epbs.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * Date arithmetic for periods, and dates as text.
 */
public class DateTimeUtils {
    /** A date and time as "yyyy-MM-dd HH:mm:ss"; null for none. */
    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * The days a range choice covers, up to the end of the day of base (now when null): "0" that day,
     * "1" the last 7 days, "2" the last 30 days. The start is midnight, the end the next midnight (not
     * included). Any other choice has no range: null.
     */
    public static Pair<Date, Date> getDateRange(String rangeCode, Date base) {
        int days;
        if ("0".equals(rangeCode)) {
            days = 1;
        } else if ("1".equals(rangeCode)) {
            days = 7;
        } else if ("2".equals(rangeCode)) {
            days = 30;
        } else {
            return null;
        }
        ZoneId zone = ZoneId.systemDefault();
        LocalDate day = (base == null ? new Date() : base).toInstant().atZone(zone).toLocalDate();
        Date end = Date.from(day.plusDays(1).atStartOfDay(zone).toInstant());
        Date start = Date.from(day.plusDays(1L - days).atStartOfDay(zone).toInstant());
        return new Pair<>(start, end);
    }

    /** The day before the same day a year later, e.g. 2024-04-01 gives 2025-03-31 (a year of a period). */
    public static DateBean getPreviousDayOfNextYearSameDay(int year, int month, int day) {
        LocalDate start = LocalDate.of(year, month, Math.min(day, LocalDate.of(year, month, 1).lengthOfMonth()));
        LocalDate end = start.plusYears(1).minusDays(1);
        return new DateBean(end.getYear(), end.getMonthValue(), end.getDayOfMonth());
    }
}
