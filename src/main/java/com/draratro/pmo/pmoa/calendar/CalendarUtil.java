/*
 * Parses, validates, formats and steps calendar digest IDs, which are strings of the form yyyy-MM
 * for a month and yyyy-MM-dd for a day. Every parser and creator accepts only years 1970 to 2100
 * and months 1 to 12, and throws IllegalArgumentException otherwise. The stepping methods parse,
 * adjust and reformat through these same helpers. Formatting always uses Locale.ENGLISH so the
 * digits stay ASCII whatever the device locale.
 */
package com.draratro.pmo.pmoa.calendar;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarUtil {

    /**
     * Calendar months start at 0, hence month - 1. getActualMaximum gives the month's length, so
     * "2024-02" becomes "2024-02-29" and "2023-02" becomes "2023-02-28".
     */
    public static String getMaxDayDigestId(String monthDigestId) throws IllegalArgumentException {
        int[] date = parseMonthDigestId(monthDigestId);
        if (date == null || date.length != 2) {
            throw new IllegalArgumentException("invalid monthDigestId:" + monthDigestId);
        }
        int year = date[0];
        int month = date[1];
        Calendar cal = GregorianCalendar.getInstance();
        cal.set(year, month - 1, 1);
        int maxDate = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        return String.format(Locale.ENGLISH, "%04d-%02d-%02d", year, month, maxDate);
    }

    /**
     * January steps back to December of the previous year, so "2000-01" gives "1999-12". "1970-01"
     * would reach 1969, so it throws.
     */
    public static String getPrevMonthDigestId(String monthDigestId) throws IllegalArgumentException {
        int[] date = parseMonthDigestId(monthDigestId);
        if (date == null || date.length != 2) {
            throw new IllegalArgumentException("invalid monthDigestId:" + monthDigestId);
        }
        int year = date[0];
        int month = date[1] - 1;
        if (month <= 0) {
            month = 12;
            year--;
        }
        if (year < 1970) {
            throw new IllegalArgumentException("invalid monthDigestId:" + monthDigestId);
        }
        return String.format(Locale.ENGLISH, "%04d-%02d", year, month);
    }

    /**
     * Apart from the first of a month, the day is simply decremented and the result stays in the
     * same month.
     */
    public static String getPrevDayDigestId(String dayDigestId) throws IllegalArgumentException {
        int[] date = parseDayDigestId(dayDigestId);
        if (date == null || date.length != 3) {
            throw new IllegalArgumentException("invalid dayDigestId:" + dayDigestId);
        }
        int year = date[0];
        int month = date[1];
        int day = date[2] - 1;
        // On the first of a month the last day of the previous month is returned.
        if (day <= 0) {
            // For "2024-03-01" this yields "2024-02-29". For "1970-01-01" the call to
            // getPrevMonthDigestId throws.
            return getMaxDayDigestId(getPrevMonthDigestId(createMonthDigestId(year, month)));
        }
        return String.format(Locale.ENGLISH, "%04d-%02d-%02d", year, month, day);
    }

    /**
     * Keeps the year and month and sets the day to 01, so "2024-05-17" gives "2024-05-01".
     */
    public static String getFirstDayDigestId(String dayDigestId) throws IllegalArgumentException {
        int[] date = parseDayDigestId(dayDigestId);
        if (date == null || date.length != 3) {
            throw new IllegalArgumentException("invalid dayDigestId:" + dayDigestId);
        }
        int year = date[0];
        int month = date[1];
        int day = 1;
        return String.format(Locale.ENGLISH, "%04d-%02d-%02d", year, month, day);
    }

    /**
     * Requires a length of 7 and exactly two tokens around '-'. A non-numeric token makes
     * Integer.parseInt throw NumberFormatException, which is itself an IllegalArgumentException.
     * The method never returns null.
     */
    public static int[] parseMonthDigestId(String monthDigestId) throws IllegalArgumentException {
        if (monthDigestId == null) {
            throw new IllegalArgumentException("invalid monthDigestId:" + monthDigestId);
        }
        if (monthDigestId.length() != 7) {
            throw new IllegalArgumentException("invalid monthDigestId:" + monthDigestId);
        }
        String[] tokens = monthDigestId.split("-");
        if (tokens.length != 2) {
            throw new IllegalArgumentException("invalid monthDigestId:" + monthDigestId);
        }
        int intYear = Integer.parseInt(tokens[0]);
        int intMonth = Integer.parseInt(tokens[1]);

        if ((intYear < 1970) || (intYear > 2100)) {
            throw new IllegalArgumentException("invalid monthDigestId:" + monthDigestId);
        }
        if ((intMonth < 1) || (intMonth > 12)) {
            throw new IllegalArgumentException("invalid monthDigestId:" + monthDigestId);
        }

        return new int[] { intYear, intMonth };
    }

    /**
     * Runs the same checks as parseMonthDigestId, with a length of 10 and three tokens. The day is
     * checked only against 1 to 31, not against the month's length, so "2023-02-30" is accepted.
     */
    public static int[] parseDayDigestId(String dayDigestId) throws IllegalArgumentException {
        if (dayDigestId == null) {
            throw new IllegalArgumentException("invalid dayDigestId:" + dayDigestId);
        }
        if (dayDigestId.length() != 10) {
            throw new IllegalArgumentException("invalid dayDigestId:" + dayDigestId);
        }
        String[] tokens = dayDigestId.split("-");
        if (tokens.length != 3) {
            throw new IllegalArgumentException("invalid dayDigestId:" + dayDigestId);
        }
        int intYear = Integer.parseInt(tokens[0]);
        int intMonth = Integer.parseInt(tokens[1]);
        int intDay = Integer.parseInt(tokens[2]);

        if ((intYear < 1970) || (intYear > 2100)) {
            throw new IllegalArgumentException("invalid dayDigestId:" + dayDigestId);
        }
        if ((intMonth < 1) || (intMonth > 12)) {
            throw new IllegalArgumentException("invalid dayDigestId:" + dayDigestId);
        }
        if ((intDay < 1) || (intDay > 31)) {
            throw new IllegalArgumentException("invalid dayDigestId:" + dayDigestId);
        }

        return new int[] { intYear, intMonth, intDay };
    }

    /**
     * Zero-pads to four-digit and two-digit fields, so (2024, 3) gives "2024-03".
     */
    public static String createMonthDigestId(int year, int month) throws IllegalArgumentException {
        if (year < 1970 || year > 2100) {
            throw new IllegalArgumentException("invalid year:" + year);
        }
        if (month < 1 || month > 12) {
            throw new IllegalArgumentException("invalid month:" + month);
        }
        return String.format(Locale.ENGLISH, "%04d-%02d", year, month);
    }

    /**
     * As with the other parsers and creators, the day is range-checked only to 1 to 31.
     */
    public static String createDayDigestId(int year, int month, int date) throws IllegalArgumentException {
        if (year < 1970 || year > 2100) {
            throw new IllegalArgumentException("invalid year:" + year);
        }
        if (month < 1 || month > 12) {
            throw new IllegalArgumentException("invalid month:" + month);
        }
        if (date < 1 || date > 31) {
            throw new IllegalArgumentException("invalid date:" + date);
        }
        return String.format(Locale.ENGLISH, "%04d-%02d-%02d", year, month, date);
    }

    /**
     * The fields are read in GMT, not the default zone, so near midnight the month can differ from
     * the local one. An instant at 05:00 on 2024-01-01 in a UTC+9 zone is 20:00 on 2023-12-31 in
     * GMT and yields "2023-12".
     */
    public static String createMonthDigestId(Date date) throws IllegalArgumentException {
        if (date == null) {
            throw new IllegalArgumentException("date == null");
        }

        Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        return createMonthDigestId(year, month);
    }

    /**
     * Also read in GMT, so the same instant yields "2023-12-31". A year outside 1970 to 2100 makes
     * createDayDigestId throw.
     */
    public static String createDayDigestId(Date date) throws IllegalArgumentException {
        if (date == null) {
            throw new IllegalArgumentException("date == null");
        }

        Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        return createDayDigestId(year, month, day);
    }
    
}
