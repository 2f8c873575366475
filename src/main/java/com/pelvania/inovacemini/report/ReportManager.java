/*
 * Turns a batch of attendance logs into one Report per person and date and stores them. process
 * loads the whole person list on a background executor, and its callback passes that list and the
 * logs to processList. processList groups the logs by date and then by person, flattens the groups
 * into one list and inserts it through ReportDBHelper. The static context is read by the database
 * helpers that processList calls later.
 */
package com.pelvania.inovacemini.report;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.pelvania.inovacemini.common.utils.LogUtil;
import com.pelvania.inovacemini.common.utils.TimeUtils;
import com.pelvania.inovacemini.database.PersonDBHelper;
import com.pelvania.inovacemini.database.ReportDBHelper;
import com.pelvania.inovacemini.database.interfaces.PersonListener;
import com.pelvania.inovacemini.database.interfaces.ReportListener;
import com.pelvania.inovacemini.model.Log;
import com.pelvania.inovacemini.model.Person;
import com.pelvania.inovacemini.model.Report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReportManager {

    /**
     * Shared static state: each call to process overwrites context for every caller; processList
     * is handed the logs of its own call.
     */
    private static Context context;
    /**
     * Updated only when it is non-null; it shows progress while the logs are grouped.
     */
    private static ProgressDialog progressDialog;

    /**
     * Returns at once; the work runs when PersonDBHelper delivers the list to
     * onPersonListReceived, the only callback used here.
     */
    public static void process(Context ctx, List<Log> lgs) {
        context = ctx;
        new PersonDBHelper(context, new PersonListener() {
            @Override
            public void onPersonInserted(String id) {

            }

            @Override
            public void onPersonReceived(Person person) {

            }

            @Override
            public void onPersonListReceived(List<Person> personList) {
                processList(personList, lgs);
            }

            @Override
            public void onPersonCursorReceived(Cursor cursor) {

            }

            @Override
            public void onPersonUpdated(String id) {

            }

            @Override
            public void onPersonDeleted(String id) {

            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "read_as_list");
    }

    /**
     * Skips logs with person_id 0 and logs whose person getPersonById cannot find; ids on both
     * sides are built with String.valueOf, so they compare as equal strings.
     */
    private static void processList(List<Person> personList, List<Log> logs) {

        List<Report> reports = new ArrayList<>();
        HashMap<String, HashMap<String, Report>> reportHashMap = new HashMap<>();
        List<String> dates = new ArrayList<>();
        List<String> personIds = new ArrayList<>();

        for (Person person : personList) {
            personIds.add(String.valueOf(person.id));
        }

        int index = 0;
        for (Log log : logs) {
            if (log.person_id != 0) {
                String date = log.logged_date;

                debugLog("QUERY DATE: " + date);
                // The first log for a date and person creates a Report from that log; each later
                // log passes its time to updateExitTime, so the exit time that remains depends on
                // the order of the logs.
                if (reportHashMap.containsKey(date)) {
                    if (reportHashMap.get(date).containsKey(String.valueOf(log.person_id))) {
                        // A later log for the same person and date moves the exit time
                        reportHashMap.get(date).
                                get(String.valueOf(log.person_id)).
                                updateExitTime(TimeUtils.getTimeFromLog(log));

                        debugLog("DATE OLD OLD P ID: " + String.valueOf(log.person_id) + " " +
                                reportHashMap.get(date).
                                        get(String.valueOf(log.person_id)).exit_time
                                + " " + date);
                    } else {

                        Person person = PersonDBHelper.getPersonById(context, log.person_id);

                        debugLog("DATE OLD NEW P ID: " + "Valid");

                        if (person != null) {
                            reportHashMap.get(date).put(String.valueOf(log.person_id), new Report(log));

                            debugLog("DATE OLD NEW P ID: " + String.valueOf(log.person_id) + " " +
                                    reportHashMap.get(date).
                                            get(String.valueOf(log.person_id)).entry_time
                                    + " " + date);
                        }

                    }
                } else {
                    // The date is recorded before the person lookup, so a date can stay with an
                    // empty inner map when the person is not found; the flattening loop then adds
                    // nothing for that date.
                    dates.add(date);
                    reportHashMap.put(date, new HashMap<String, Report>());

                    Person person = PersonDBHelper.getPersonById(context, log.person_id);

                    debugLog("DATE NEW P ID: " + "Valid");

                    if (person != null) {
                        reportHashMap.get(date).put(String.valueOf(log.person_id), new Report(log));

                        debugLog("DATE NEW P ID: " + String.valueOf(log.person_id) + " " +
                                reportHashMap.get(date).
                                        get(String.valueOf(log.person_id)).entry_time
                                + " " + date);
                    }
                }
            }

            // Progress is computed before index grows: with 4 logs it reports 0, 25, 50 and 75; an
            // empty list never reaches the division.
            float progress = (float) index / (float) logs.size() * 100;
            LogUtil.errorLog("BT MSG", "BT MSG Progress: " + progress + " Data Count: " + index +
                    " Log: " + logs.size());
            if (progressDialog != null) {
                progressDialog.setProgress((int) progress);
            }
            index++;
        }

        // Flatten the reports date by date, in person order
        while (!reportHashMap.isEmpty()) {

            // dates keeps the order in which dates were first seen, so reports come out date by
            // date in that order; a new copy of personIds for each date goes through persons in
            // personList order until that date's map is empty.
            String date = dates.get(0);
            List<String> pids = new ArrayList<>(personIds);

            while (!reportHashMap.get(date).isEmpty()) {
                reports.add(reportHashMap.get(date).get(pids.get(0)));
                reportHashMap.get(date).remove(pids.get(0));

                pids.remove(0);
            }

            reportHashMap.remove(date);
            dates.remove(0);
        }

        // The insert runs once, after all logs are grouped; onReportInserted is the only callback
        // that does anything.
        new ReportDBHelper(context, new ReportListener() {
            @Override
            public void onReportInserted(String id) {
                debugLog("Report List Inserted");
            }

            @Override
            public void onReportListReceived(List<Report> reportList) {

            }

            @Override
            public void onReportCursorReceived(Cursor cursor) {

            }

            @Override
            public void onReportUpdated(String id) {

            }

            @Override
            public void onReportDeleted(String id) {

            }
        }).execute("insert_list", reports);

    }

    private static void debugLog(String msg) {
        // Uses the same package-name tag as the rest of the report code.
        LogUtil.debugLog("com.pelvania.inovacemini", msg);
    }
}
