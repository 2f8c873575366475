/*
 * Holds one row of a monthly view: the date, entry and exit time strings, and a total time. The
 * Report constructor copies these four values straight from a Report.
 */
package com.pelvania.inovacemini.model.other;

import com.pelvania.inovacemini.model.Report;

public class MonthlyReport {
    public String date;
    public String entry_time;
    public String exit_time;
    public long total_time;

    public MonthlyReport(String date, String entry_time, String exit_time, long total_time) {
        this.date = date;
        this.entry_time = entry_time;
        this.exit_time = exit_time;
        this.total_time = total_time;
    }

    public MonthlyReport(Report report) {
        this.date = report.date;
        this.entry_time = report.entry_time;
        this.exit_time = report.exit_time;
        // Takes Report's hours_in_milis, which the Log-based Report constructor leaves at 0 until
        // updateExitTime runs.
        this.total_time = report.hours_in_milis;
    }
}
