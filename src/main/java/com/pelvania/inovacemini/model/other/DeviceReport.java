/*
 * Holds one employee's summary: the id, the name, present, absent, on-time and late counts, and an
 * hours total, which print writes to the debug log.
 */
package com.pelvania.inovacemini.model.other;

import com.pelvania.inovacemini.common.utils.LogUtil;

public class DeviceReport {
    public long employee_id;
    public String name;
    public int present;
    public int absent;
    public int ontime;
    public int late;
    public long hours;

    /**
     * Starts with id 0, an empty name and every count at zero, so no field is left null.
     */
    public DeviceReport() {
        this.employee_id = 0;
        this.name = "";
        this.present = 0;
        this.absent = 0;
        this.ontime = 0;
        this.late = 0;
        this.hours = 0;
    }

    public DeviceReport(long employee_id, String name, int present, int absent, int ontime, int late, long hours) {
        this.employee_id = employee_id;
        this.name = name;
        this.present = present;
        this.absent = absent;
        this.ontime = ontime;
        this.late = late;
        this.hours = hours;
    }

    public void print() {
        // Passes the values as a third argument to debugLog, unlike the two-argument calls in the
        // other report classes.
        LogUtil.debugLog("com.pelvania.inovacemini", "DEVICE REPORT: ", employee_id + " " + name + " " + present + " " + absent + " " + ontime + " " + late + " " + hours);
    }

}
