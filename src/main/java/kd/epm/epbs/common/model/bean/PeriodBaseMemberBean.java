package kd.epm.epbs.common.model.bean;

import java.time.LocalDate;
import java.time.YearMonth;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.enums.model.PeriodYearEnum;

/**
 * The own data of a period member: the month and day it starts and ends, each in the year before, the
 * same or the year after the fiscal year (PeriodYearEnum).
 */
public class PeriodBaseMemberBean extends BaseMemberBean {
    private final String startYear;
    private final int startMonth;
    private final int startDay;
    private final String endYear;
    private final int endMonth;
    private final int endDay;

    public PeriodBaseMemberBean(DynamicObject row) {
        super(row);
        startYear = row.getString("startyear");
        startMonth = toInt(row.getString("startmonth"), 1);
        startDay = toInt(row.getString("startday"), 1);
        endYear = row.getString("endyear");
        endMonth = toInt(row.getString("endmonth"), 12);
        endDay = toInt(row.getString("endday"), 31);
    }

    /** The start in any fiscal year, e.g. "本年1月1日". */
    public String getStartDate() {
        return text(startYear, startMonth, startDay);
    }

    /** The end in any fiscal year, e.g. "本年12月31日". */
    public String getEndDate() {
        return text(endYear, endMonth, endDay);
    }

    /** The start date in the year of the period (its year number's digits, e.g. FY2024), as yyyy-MM-dd. */
    public String getStartDate(YearPeriod yearPeriod) {
        return date(yearPeriod, startYear, startMonth, startDay, getStartDate());
    }

    /** The end date in the year of the period, as yyyy-MM-dd; a day past the month's end is its last day. */
    public String getEndDate(YearPeriod yearPeriod) {
        return date(yearPeriod, endYear, endMonth, endDay, getEndDate());
    }

    private static String date(YearPeriod yearPeriod, String offset, int month, int day, String orElse) {
        String digits = yearPeriod.getYearNumber() == null ? "" : yearPeriod.getYearNumber().replaceAll("\\D", "");
        if (digits.isEmpty()) {
            return orElse;
        }
        YearMonth ym = YearMonth.of(Integer.parseInt(digits) + toInt(offset, 0), month);
        return LocalDate.of(ym.getYear(), month, Math.min(day, ym.lengthOfMonth())).toString();
    }

    private static String text(String year, int month, int day) {
        PeriodYearEnum y = PeriodYearEnum.get(year == null ? PeriodYearEnum.CURRENT.getValue() : year);
        return String.format(ResManager.loadKDString("%1$s%2$s月%3$s日", "PeriodBaseMemberBean_0", "epm-epbs-common"),
                y == null ? "" : y.getName().loadKDString(), month, day);
    }

    private static int toInt(String text, int orElse) {
        return text == null || text.isEmpty() ? orElse : Integer.parseInt(text.trim());
    }
}
