/*
 * Holds per-date counts of on-time, late and absent entries plus a time total. The date-only
 * constructor starts every counter at zero, and callers change the public fields directly.
 */
package com.pelvania.inovacemini.model.other;

import com.pelvania.inovacemini.common.utils.LogUtil;

public class DetailReport {

    public String date;
    public int ontime;
    public int late;
    public int absent;
    public long hours;

    public DetailReport(String date, int ontime, int late, int absent, long hours) {
        this.date = date;
        this.ontime = ontime;
        this.late = late;
        this.absent = absent;
        this.hours = hours;
    }

    public DetailReport(String date) {
        this.date = date;
        this.ontime = 0;
        this.late = 0;
        this.absent = 0;
        this.hours = 0;
    }

    public void print() {
        // Writes one debug log line, with the hours field printed under the label Milis.
        LogUtil.debugLog("com.pelvania.inovacemini", "DETAIL REPORT: Date: " + this.date + " On Time: "
                + this.ontime + " Late: " + this.late + " Absent: " + this.absent + " Milis: " + this.hours);
    }

}
