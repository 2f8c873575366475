/*
 * Runs reads and writes on the report table, either on a background thread through AsyncTask or
 * synchronously through the static methods. A caller executes a new instance with an operation
 * name first, followed by a Report, a list of Report, a Long person id and/or date strings.
 * doInBackground stores the name in currentOperation, keeps any person id and date bounds in
 * fields, and returns the database result. onPostExecute then switches on currentOperation to cast
 * that result and call the matching ReportListener method. Every query goes through the DBHelper
 * singleton, and every list read builds Report objects from the same six columns.
 */
package com.pelvania.inovacemini.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.pelvania.inovacemini.common.utils.LogUtil;
import com.pelvania.inovacemini.database.interfaces.ReportListener;
import com.pelvania.inovacemini.model.Report;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses the raw AsyncTask type, so every argument and result is an Object cast per branch; one
 * instance serves one execution, because currentOperation carries the operation name across
 * threads.
 */
public class ReportDBHelper extends AsyncTask {

    private Context context;
    /**
     * Called from onPostExecute. Every list read shares onReportListReceived, so the listener
     * cannot tell from the call which filter produced a list.
     */
    private ReportListener reportListener;
    /**
     * Counts the non-null reports that insertReportList prepares on the background thread, and is
     * reset to 0 once an insert_list completes.
     */
    private int progress = 0;
    private Report report;
    /**
     * These fields hold the last requested person id and date bounds; -1 and empty strings mean
     * none was given.
     */
    private long person_id = -1;
    private String start_date = "";
    private String end_date = "";
    /**
     * Written in doInBackground and read in onPostExecute; it stays empty for names not listed in
     * the switch, so no callback fires.
     */
    private String currentOperation = "";

    public ReportDBHelper(Context context, ReportListener reportListener) {
        this.context = context;
        this.reportListener = reportListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // objects[0] selects the branch through its toString, and the later indices depend on the
        // operation. For example, read_by_person_id_date expects a Long id at index 1 and the
        // start and end dates at 2 and 3.
        switch (objects[0].toString()) {
            case "insert":
                currentOperation = "insert";
                debugLog("Inserting...");
                publishProgress(100);
                report = (Report) objects[1];
                return insertReport(report);
            case "insert_list":
                currentOperation = "insert_list";
                debugLog("Inserting List...");
                // Unlike the other branches, this one publishes no progress.
                return insertReportList((List<Report>) objects[1]);
            case "update":
                currentOperation = "update";
                debugLog("Updating...");
                publishProgress(100);
                report = (Report) objects[1];
                return updateReport(report);
            case "read_all":
                currentOperation = "read_all";
                debugLog("Reading All...");
                publishProgress(100);
                return getAllReports();
            case "read_as_list":
                currentOperation = "read_as_list";
                debugLog("Reading...");
                publishProgress(100);
                return getAllReportList();
            case "read_by_date":
                currentOperation = "read_by_date";
                // Both bounds must be Strings; any other type fails the cast.
                start_date = (String) objects[1];
                end_date = (String) objects[2];
                debugLog("Reading between " + start_date + " - " + end_date);
                publishProgress(100);
                return getReportListByDate(start_date, end_date);
            case "read_by_single_date":
                currentOperation = "read_by_single_date";
                start_date = (String) objects[1];
                debugLog("Reading " + start_date);
                publishProgress(100);
                return getReportListBySingleDate(start_date);
            case "read_by_person_id":
                currentOperation = "read_by_person_id";
                // Unboxes through Long, so an Integer argument would throw ClassCastException.
                person_id = (long) objects[1];
                debugLog("Reading... " + person_id);
                publishProgress(100);
                return getReportsByPersonId(person_id);
            case "read_by_person_id_date":
                currentOperation = "read_by_person_id_date";
                person_id = (long) objects[1];
                start_date = (String) objects[2];
                end_date = (String) objects[3];
                debugLog("Reading... " + person_id + " between " + start_date + " - " + end_date);
                publishProgress(100);
                return getReportListByPersonIdDate(person_id, start_date, end_date);
            case "delete":
                currentOperation = "delete";
                debugLog("Deleting...");
                publishProgress(100);
                return deleteReport((Report) objects[1]);
        }
        // Unknown names, including read, return null with currentOperation still empty, so
        // onPostExecute does nothing.
        return null;
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // The published value is read and dropped.
        int current = (int) values[0];
    }

    @Override
    protected void onPostExecute(Object o) {

        switch (currentOperation) {
            case "insert":
                // insert yields the Long from DBHelper.insert, or -1 for a null Report, which
                // gives the message "-1 Report Saved".
                reportListener.onReportInserted(((Long) o) + " Report Saved");
                debugLog(((Long) o) + " Report Saved");
                break;

            case "insert_list":
                reportListener.onReportInserted(((Long) o) + " Report List Saved");
                debugLog(((Long) o) + " Report List Saved");
                // Clears the counter that insertReportList built up, once the batch is done.
                progress = 0;
                break;

            case "read_all":
                // The Cursor is passed on open and is not closed here.
                reportListener.onReportCursorReceived((Cursor) o);
                debugLog("Showing All Reports");
                break;

            case "read_as_list":
                reportListener.onReportListReceived((List<Report>) o);
                debugLog("Showing All Reports based on Person and Device");
                break;

            case "read_by_date":
                reportListener.onReportListReceived((List<Report>) o);
                debugLog("Showing All Reports Based on Date");
                break;

            case "read_by_single_date":
                reportListener.onReportListReceived((List<Report>) o);
                debugLog("Showing All Reports Based on Single Date");
                break;

            case "read_by_person_id":
                reportListener.onReportListReceived((List<Report>) o);
                debugLog("Showing All Reports Based on Person");
                break;

            case "read_by_person_id_date":
                reportListener.onReportListReceived((List<Report>) o);
                debugLog("Showing All Reports Based on Person and Date");
                break;

            case "update":
                // update and delete results are int, matching the return types of updateReport and
                // deleteReport.
                reportListener.onReportUpdated(((int) o) + " Report Updated");
                debugLog(((int) o) + " Report Updated");
                break;

            case "delete":
                reportListener.onReportDeleted(((int) o) + " Report Deleted");
                debugLog(((int) o) + " Report Deleted");
                break;
        }
    }

    private Cursor getAllReports() {
        // The query has no ORDER BY, so no row order is requested.
        return DBHelper.getInstance(context).getAll("SELECT * FROM report");
    }

    public static Cursor getAllReports(Context context) {
        // Runs on the calling thread; both getAllReportList methods use it to fetch their rows.
        return DBHelper.getInstance(context).getAll("SELECT * FROM report");
    }

    /**
     * Walks the cursor by position, turns each row into a Report, then closes the cursor; an empty
     * table yields an empty list.
     */
    public List<Report> getAllReportList() {
        List<Report> list = new ArrayList<>();

        Cursor c = getAllReports(context);
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            // Arguments go in the order report_date, person_id, entry_time, exit_time, status and
            // hour_in_milis, each read by column name.
            Report r = new Report(
                    c.getString(c.getColumnIndex("report_date")),
                    c.getLong(c.getColumnIndex("person_id")),
                    c.getString(c.getColumnIndex("entry_time")),
                    c.getString(c.getColumnIndex("exit_time")),
                    c.getString(c.getColumnIndex("status")),
                    c.getLong(c.getColumnIndex("hour_in_milis"))
            );

            list.add(r);
        }
        c.close();
        return list;
    }

    /**
     * Same conversion as the instance method, but callable directly without running the task.
     */
    public static List<Report> getAllReportList(Context context) {
        List<Report> list = new ArrayList<>();

        Cursor c = getAllReports(context);
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            Report r = new Report(
                    c.getString(c.getColumnIndex("report_date")),
                    c.getLong(c.getColumnIndex("person_id")),
                    c.getString(c.getColumnIndex("entry_time")),
                    c.getString(c.getColumnIndex("exit_time")),
                    c.getString(c.getColumnIndex("status")),
                    c.getLong(c.getColumnIndex("hour_in_milis"))
            );

            list.add(r);
        }
        c.close();
        return list;
    }

    /**
     * BETWEEN includes both bounds, so equal start and end values return only rows with exactly
     * that report_date, and a start greater than the end returns nothing. Each bound is escaped
     * and placed in a single-quoted literal.
     */
    private List<Report> getReportListByDate(String start_date, String end_date) {
        List<Report> list = new ArrayList<>();
        String query = "SELECT * FROM report";
        query += " WHERE ";
        query += "(report_date";
        query += " BETWEEN ";
        query += "'" + escapeQuotes(start_date) + "'";
        query += " AND ";
        query += "'" + escapeQuotes(end_date) + "')";
        query += ";";

        Cursor c = DBHelper.getInstance(context).getAll(query);
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            Report r = new Report(
                    c.getString(c.getColumnIndex("report_date")),
                    c.getLong(c.getColumnIndex("person_id")),
                    c.getString(c.getColumnIndex("entry_time")),
                    c.getString(c.getColumnIndex("exit_time")),
                    c.getString(c.getColumnIndex("status")),
                    c.getLong(c.getColumnIndex("hour_in_milis"))
            );

            list.add(r);
        }
        c.close();
        return list;
    }

    /**
     * Exact match of report_date against one escaped, single-quoted value.
     */
    private List<Report> getReportListBySingleDate(String key_date) {
        List<Report> list = new ArrayList<>();
        String query = "SELECT * FROM report";
        query += " WHERE ";
        query += "report_date" + " = ";
        query += "'" + escapeQuotes(key_date) + "'";
        query += ";";

        Cursor c = DBHelper.getInstance(context).getAll(query);
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            Report r = new Report(
                    c.getString(c.getColumnIndex("report_date")),
                    c.getLong(c.getColumnIndex("person_id")),
                    c.getString(c.getColumnIndex("entry_time")),
                    c.getString(c.getColumnIndex("exit_time")),
                    c.getString(c.getColumnIndex("status")),
                    c.getLong(c.getColumnIndex("hour_in_milis"))
            );

            list.add(r);
        }
        c.close();
        return list;
    }

    /**
     * Combines the inclusive date range with an exact person_id match; the parentheses keep the
     * range together as one condition before AND person_id is appended.
     */
    private List<Report> getReportListByPersonIdDate(long person_id, String start_date, String end_date) {
        List<Report> list = new ArrayList<>();
        String query = "SELECT * FROM report";
        query += " WHERE ";
        query += "(report_date";
        query += " BETWEEN ";
        query += "'" + escapeQuotes(start_date) + "'";
        query += " AND ";
        query += "'" + escapeQuotes(end_date) + "')";
        query += " AND ";
        query += "person_id";
        query += " = ";
        // The long is appended as digits, so it needs no quoting.
        query += person_id;
        query += ";";

        Cursor c = DBHelper.getInstance(context).getAll(query);
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            Report r = new Report(
                    c.getString(c.getColumnIndex("report_date")),
                    c.getLong(c.getColumnIndex("person_id")),
                    c.getString(c.getColumnIndex("entry_time")),
                    c.getString(c.getColumnIndex("exit_time")),
                    c.getString(c.getColumnIndex("status")),
                    c.getLong(c.getColumnIndex("hour_in_milis"))
            );

            list.add(r);
        }
        c.close();
        return list;
    }


    /**
     * Returns every report of one person with no date filter and no requested order.
     */
    private List<Report> getReportsByPersonId(long person_id) {
        List<Report> list = new ArrayList<>();
        String query = "SELECT * FROM report WHERE person_id = " + person_id;
        query += ";";
        Cursor c = DBHelper.getInstance(context).getAll(query);
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            Report r = new Report(
                    c.getString(c.getColumnIndex("report_date")),
                    c.getLong(c.getColumnIndex("person_id")),
                    c.getString(c.getColumnIndex("entry_time")),
                    c.getString(c.getColumnIndex("exit_time")),
                    c.getString(c.getColumnIndex("status")),
                    c.getLong(c.getColumnIndex("hour_in_milis"))
            );

            list.add(r);
        }
        c.close();
        return list;
    }


    /**
     * Maps model fields to columns: date goes to report_date and hours_in_milis to hour_in_milis.
     * A null Report returns -1 without touching the database.
     */
    private long insertReport(Report r) {
        if (r != null) {
            ContentValues values = new ContentValues();
            values.put("report_date", r.date);
            values.put("person_id", r.person_id);
            values.put("entry_time", r.entry_time);
            values.put("exit_time", r.exit_time);
            values.put("status", r.status);
            values.put("hour_in_milis", r.hours_in_milis);
            return DBHelper.getInstance(context).insert("report", values);
        }

        return -1;
    }


    /**
     * An empty list returns -1 without a database call. Null elements are skipped, so a list
     * holding only nulls still calls DBHelper.insert, with an empty batch.
     */
    private long insertReportList(List<Report> list) {

        List<ContentValues> valuesList = new ArrayList<>();

        if (list.size() != 0) {
            for (Report r : list) {
                if (r != null) {
                    // Prints each report before it is queued and counted in progress.
                    r.print();
                    ContentValues values = new ContentValues();
                    values.put("report_date", r.date);
                    values.put("person_id", r.person_id);
                    values.put("entry_time", r.entry_time);
                    values.put("exit_time", r.exit_time);
                    values.put("status", r.status);
                    values.put("hour_in_milis", r.hours_in_milis);
                    valuesList.add(values);
                    progress++;
                }
            }
            return DBHelper.getInstance(context).insert("report", valuesList);
        }
        return -1;
    }

    /**
     * Passes report_date, entry_time and person_id with this report's values for DBHelper.delete
     * to match rows on; a null Report throws NullPointerException when r.date is read.
     */
    private int deleteReport(Report r) {
        return DBHelper.getInstance(context).delete(
                "report"
                , "report_date"
                , "entry_time"
                , "person_id"
                , r.date
                , r.entry_time
                , r.person_id);
    }

    /**
     * Rewrites all six columns of the rows matched by the same three key columns as deleteReport.
     * The key columns are also in values, so they are rewritten with the values used for matching.
     * A null Report returns -1.
     */
    private int updateReport(Report r) {
        if (r != null) {
            ContentValues values = new ContentValues();
            values.put("report_date", r.date);
            values.put("person_id", r.person_id);
            values.put("entry_time", r.entry_time);
            values.put("exit_time", r.exit_time);
            values.put("status", r.status);
            values.put("hour_in_milis", r.hours_in_milis);

            return DBHelper.getInstance(context).update(
                    "report"
                    , values
                    , "report_date"
                    , "entry_time"
                    , "person_id"
                    , r.date
                    , r.entry_time
                    , r.person_id);
        }

        return -1;
    }

    // Doubles single quotes so the value stays inside its quoted SQL literal
    private static String escapeQuotes(String s) {
        // For example, it's becomes it''s, which SQL reads back as it's. A null passes through
        // unchanged, and the callers then concatenate it as the text null.
        return s == null ? null : s.replace("'", "''");
    }

    /**
     * Appending an empty string turns a null message into the text null before it is logged.
     */
    private void debugLog(String s) {
        LogUtil.debugLog("com.pelvania.inovacemini", s + "");
    }
}
