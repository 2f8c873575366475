/*
 * Represents one logged attendance event for a person, with the date and the time kept as separate
 * strings. The Calendar constructor splits a Calendar into those two strings through TimeUtils,
 * and getLoggedDateTimeinCalender joins them back into a Calendar.
 */
package com.pelvania.inovacemini.model;

import com.pelvania.inovacemini.common.utils.TimeUtils;

import java.util.Calendar;

public class Log {
    public int id;
    public String logged_date;
    public String logged_time;
    public long person_id;


    public Log(int id, String logged_date, String logged_time, long person_id) {
        this.id = id;
        this.logged_date = logged_date;
        this.logged_time = logged_time;
        this.person_id = person_id;
    }

    public Log(int id, Calendar cal, long person_id) {
        this.id = id;
        this.logged_date = TimeUtils.getDateStringFromCal(cal);
        this.logged_time = TimeUtils.getTimeStringFromCal(cal);
        this.person_id = person_id;
    }

    public Calendar getLoggedDateTimeinCalender(){
        // Rebuilds one date-time string, with a single space between the date and time parts,
        // before TimeUtils parses it.
        return TimeUtils.getDateTime(logged_date + " "+ this.logged_time);
    }


}
