/*
 * Converts between Calendar, millisecond and string forms of dates and times with
 * SimpleDateFormat. It also compares times against the start hour stored in SharedPrefManager.
 * Apart from the shared US-locale formatter, each method creates its formatter per call in the
 * default locale. Helpers that take "HH:mm:ss" strings place them on today's date. On a parse
 * failure, they print the stack trace and keep the current time instead of throwing.
 */
package com.pelvania.inovacemini.common.utils;

import com.pelvania.inovacemini.model.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimeUtils {
    /**
     * One instance is reused by every call to formatDateWithTime, giving a 12-hour clock with
     * AM/PM in US English.
     */
    private static final SimpleDateFormat DATE_FORMAT_WITH_TIME =
            new SimpleDateFormat("MMM d, yyyy, h:mm a", Locale.US);

    public static String formatDateWithTime(long millis) {
        return DATE_FORMAT_WITH_TIME.format(millis);
    }

    public static String getDateString(Calendar now){
        String format = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat dateformat = new SimpleDateFormat(format);
        return dateformat.format(now.getTime());
    }

    /**
     * Gives the same fields as getDateString(Calendar) but separated by underscores, for places
     * where dashes, spaces and colons are unwanted.
     */
    public static String getDateStringForDB(Calendar now){
        String format = "yyyy_MM_dd_HH_mm_ss";
        SimpleDateFormat dateformat = new SimpleDateFormat(format);
        return dateformat.format(now.getTime());
    }

    /**
     * day must match "yyyy-MM-dd HH:mm:ss"; on failure, the returned calendar still holds the
     * moment of the call.
     */
    public static Calendar getDateTime(String day){
        Calendar cal = new GregorianCalendar();
        String format = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat fmt = new SimpleDateFormat(format);
        try {
            cal.setTime(fmt.parse(day));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return cal;
    }

    public static String getDateString(long currentSessionTime) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(currentSessionTime);
        // Uses a double underscore between the date and time parts, unlike getDateStringForDB.
        String format = "yyyy_MM_dd__HH_mm_ss";
        SimpleDateFormat dateformat = new SimpleDateFormat(format);
        return dateformat.format(now.getTime());
    }

    public static String getDateStringFromCal(Calendar cal) {
        String format = "yyyy-MM-dd";
        SimpleDateFormat dateformat = new SimpleDateFormat(format);
        return dateformat.format(cal.getTime());
    }

    public static String getTimeStringFromCal(Calendar cal) {
        String format = "HH:mm:ss";
        SimpleDateFormat dateformat = new SimpleDateFormat(format);
        return dateformat.format(cal.getTime());
    }

    public static String getDateFromLog(Log log) {
        Calendar calendar = Calendar.getInstance();
        Calendar log_datetime = log.getLoggedDateTimeinCalender();
        String format = "yyyy-MM-dd";
        SimpleDateFormat dateformat = new SimpleDateFormat(format);
        return dateformat.format(log_datetime.getTime());
    }

    public static String getTimeFromLog(Log log) {
        Calendar calendar = Calendar.getInstance();
        Calendar log_datetime = log.getLoggedDateTimeinCalender();
        String format = "HH:mm:ss";
        SimpleDateFormat dateformat = new SimpleDateFormat(format);
        return dateformat.format(log_datetime.getTime());
    }

    public static String getDateFrom(int year, int monthOfYear, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        // monthOfYear is zero-based, as Calendar expects, so 0 means January. The time fields stay
        // at the current time but are not formatted.
        cal.set(year, monthOfYear, dayOfMonth);

        String format = "yyyy-MM-dd";
        SimpleDateFormat dateformat = new SimpleDateFormat(format);
        return dateformat.format(cal.getTime());
    }

    public static String getTimeFrom(int hourOfDay, int minute, int second) {
        Calendar cal = Calendar.getInstance();
        // The fixed date only gives the calendar something to hold; only the time fields reach the
        // output. For example, 7, 5, 0 gives "07:05:00".
        cal.set(2000, 1, 1, hourOfDay, minute, second);

        String format = "HH:mm:ss";
        SimpleDateFormat dateformat = new SimpleDateFormat(format);
        return dateformat.format(cal.getTime());
    }

    /**
     * timeFromServer must be "HH:mm:ss". Returns true when that time today is at or before the
     * start hour. If parsing fails, log stays at the current time.
     */
    public static boolean checkOnTimeStatus(String timeFromServer) {

        Calendar start = Calendar.getInstance();
        Calendar log = Calendar.getInstance();

        start.set(Calendar.HOUR_OF_DAY, SharedPrefManager.getStartHour());
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        // The month is shifted up from Calendar's zero-based value and is not zero-padded; the
        // parser accepts single digits for that pattern.
        String date = log.get(Calendar.YEAR) + "-" + (log.get(Calendar.MONTH) + 1) + "-" + log.get(Calendar.DAY_OF_MONTH) + " " + timeFromServer;

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            log.setTime(fmt.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // With a start hour of 9, "08:59:00" gives a positive diff and "09:00:00" gives 0, so both
        // return true. "09:15:00" gives a negative diff and returns false; LATE_TIME is not
        // consulted.
        long diff = start.getTimeInMillis() - log.getTimeInMillis();
        if (diff >= 0) {
            return true;
        }
        return false;
    }

    public static long calculateHourDiffInMilis(String startTime, String endTime) {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();

        String startSessionDate = start.get(Calendar.YEAR) + "-" + (start.get(Calendar.MONTH) + 1) + "-" + start.get(Calendar.DAY_OF_MONTH) + " " + startTime;
        // An endTime of "---" means no end yet and yields 0 without parsing either time.
        if (!endTime.equals("---")) {
            String endSessionDate = end.get(Calendar.YEAR) + "-" + (end.get(Calendar.MONTH) + 1) + "-" + end.get(Calendar.DAY_OF_MONTH) + " " + endTime;
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                start.setTime(fmt.parse(startSessionDate));
                end.setTime(fmt.parse(endSessionDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // For example, start "09:00:00" and end "17:30:00" give 30,600,000 ms. Because both
            // times sit on today's date, an end earlier than the start gives a negative result.
            return end.getTimeInMillis() - start.getTimeInMillis();
        }
        return 0;
    }
}
