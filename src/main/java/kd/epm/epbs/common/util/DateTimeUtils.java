package kd.epm.epbs.common.util;

import java.time.LocalDate;

/**
 * Date arithmetic for periods.
 */
public class DateTimeUtils {
    /** The day before the same day a year later, e.g. 2024-04-01 gives 2025-03-31 (a year of a period). */
    public static DateBean getPreviousDayOfNextYearSameDay(int year, int month, int day) {
        LocalDate start = LocalDate.of(year, month, Math.min(day, LocalDate.of(year, month, 1).lengthOfMonth()));
        LocalDate end = start.plusYears(1).minusDays(1);
        return new DateBean(end.getYear(), end.getMonthValue(), end.getDayOfMonth());
    }
}
