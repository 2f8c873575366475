/*
 * Builds one day's attendance row for a person from a Log. The Log constructor takes the date and
 * entry time from the log, puts a placeholder in exit time, sets hours to zero, and sets the
 * status from an on-time check on the entry time. updateExitTime later fills in the exit time and
 * recomputes hours_in_milis from the entry and exit strings.
 */
package com.pelvania.inovacemini.model;

import com.pelvania.inovacemini.common.utils.LogUtil;
import com.pelvania.inovacemini.common.utils.TimeUtils;

public class Report {
    public String date;
    public long person_id;
    public String entry_time;
    public String exit_time;
    public String status;
    public long hours_in_milis;

    public Report(String date, long person_id, String entry_time, String exit_time, String status, long hours_in_milis) {
        this.date = date;
        this.person_id = person_id;
        this.entry_time = entry_time;
        this.exit_time = exit_time;
        this.status = status;
        this.hours_in_milis = hours_in_milis;
    }

    public Report(Log log) {
        this.date = TimeUtils.getDateFromLog(log);
        this.person_id = log.person_id;
        this.entry_time = TimeUtils.getTimeFromLog(log);
        // Placeholder text that stays until updateExitTime is called.
        this.exit_time = "---";
        this.status = TimeUtils.checkOnTimeStatus(this.entry_time) ? "ON TIME" : "LATE";
        this.hours_in_milis = 0L;
    }

    public void updateExitTime(String exit_time) {
        this.exit_time = exit_time;
        // Recomputed from the stored entry_time on each call, so calling this again with a later
        // exit replaces the earlier result rather than adding to it.
        this.hours_in_milis = TimeUtils.calculateHourDiffInMilis(this.entry_time, this.exit_time);
    }

    public void print() {
        LogUtil.debugLog("com.pelvania.inovacemini","REPORT::: "+ this.date
                +" "+this.person_id+" "+this.entry_time+" "+ this.exit_time
                +" "+ this.status+" "+ this.hours_in_milis);
    }
}
