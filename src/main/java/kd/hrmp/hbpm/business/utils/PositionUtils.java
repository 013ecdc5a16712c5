package kd.hrmp.hbpm.business.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Dates and history filters of positions.
 */
public class PositionUtils {
    /** The date of a "yyyy-MM-dd" text; null for a blank text. */
    public static Date formatDate(String text) {
        // The trim check also turns whitespace-only text into null.
        if (HRStringUtils.isEmpty(text) || text.trim().isEmpty()) {
            return null;
        }
        try {
            // A new format each call, as SimpleDateFormat is not thread-safe; it is lenient, so
            // "2024-13-01" gives 2025-01-01.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /**
     * Versions in effect on the day of the date: started on or before it, and ending on that day or
     * later (or open-ended); null for no date.
     */
    public static QFilter getHisFilter(Date date) {
        if (date == null) {
            return null;
        }
        // The end is compared with midnight of the day: for 2024-05-10 15:00 a version with bsled
        // 2024-05-10 still counts. A null bsled is open-ended.
        QFilter notEnded = new QFilter("bsled", ">=", startOfDay(date)).or(new QFilter("bsled", "=", null));
        return new QFilter("bsed", "<=", date).and(notEnded);
    }

    public static Date startOfDay(Date date) {
        // Midnight in the default time zone.
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }

    private PositionUtils() {
    }
}
