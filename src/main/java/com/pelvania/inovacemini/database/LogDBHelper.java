/*
 * Runs one log-table operation per task on a background thread and reports it to a LogListener.
 * doInBackground takes the operation name from objects[0], records it in currentOperation, and
 * returns a result that onPostExecute casts according to that name before calling the matching
 * listener method. Each Log is built from the id, logged_date, logged_time and person_id columns.
 * After a single insert, onPostExecute reads the whole table again and passes it to
 * ReportManager.process.
 */
package com.pelvania.inovacemini.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;

import com.pelvania.inovacemini.common.utils.LogUtil;
import com.pelvania.inovacemini.database.interfaces.LogListener;
import com.pelvania.inovacemini.model.Log;
import com.pelvania.inovacemini.report.ReportManager;

import java.util.ArrayList;
import java.util.List;

public class LogDBHelper extends AsyncTask {
    private Context context;

    /**
     * Counts the logs converted by insertLogList; onPostExecute resets it to 0 after a list
     * insert.
     */
    private int progress = 0;

    private Log log;

    private LogListener logListener;

    /**
     * Set in doInBackground and read in onPostExecute. It stays empty for an unknown name, in
     * which case no callback fires.
     */
    private String currentOperation = "";

    public LogDBHelper(Context context, LogListener logListener) {
        this.context = context;
        this.logListener = logListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        String operation = objects[0].toString();
        switch (operation) {
            case "insert":
                currentOperation = "insert";
                debugLog("Inserting...");
                publishProgress(100);
                log = (Log) objects[1];
                return insertLog(log);

            case "insert_list":
                currentOperation = "insert_list";
                debugLog("Inserting List...");
                List<Log> logList = (List<Log>) objects[1];
                publishProgress(logList.size() == 0 ? 0 : progress * 100 / logList.size());
                return insertLogList(logList);

            case "read_by_date":
                currentOperation = "read_by_date";
                debugLog("Reading...");
                publishProgress(100);
                // A null date passes this cast. String.valueOf in getAllLogsByDate then turns it
                // into the text "null", and that text is matched as an ordinary string.
                String date = (String) objects[1];
                return getAllLogsByDate(date);

            case "read_all":
                currentOperation = "read_all";
                debugLog("Reading...");
                publishProgress(100);
                return getAllLogs();

            case "read_as_list":
                currentOperation = "read_as_list";
                debugLog("Reading...");
                publishProgress(100);
                return getAllLogList();

            case "update":
                currentOperation = "update";
                debugLog("Updating...");
                publishProgress(100);
                // The id to match comes in objects[1] and the new values in objects[2], as in
                // execute("update", 12, log).
                log = (Log) objects[2];
                return updateLog((int) objects[1], log);

            case "delete":
                currentOperation = "delete";
                debugLog("Deleting...");
                publishProgress(100);
                return deleteLog((int) objects[1]);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        int progressVal = (int) values[0];
    }

    @Override
    protected void onPostExecute(Object o) {
        // Each case casts o to the type its doInBackground branch returned: long for inserts, int
        // for update and delete, Cursor for read_all and List for the other reads.
        switch (currentOperation) {
            case "insert":
                logListener.onLogInserted((long) o + " Log Saved");
                debugLog(((long) o) + " Log Saved");
                // Runs after every single insert but not after list inserts. The full table is
                // read again on the thread running onPostExecute and handed to ReportManager.
                ReportManager.process(context, getAllLogList(context));
                break;
            case "insert_list":
                logListener.onLogInserted((long) o + " Log List Saved");
                debugLog(((long) o) + " Log Saved");
                progress = 0;
                break;
            case "read_all":
                // The Cursor is passed on still open, so closing it is left to the listener.
                logListener.onLogCursorReceived((Cursor) o);
                debugLog("Showing All Logs");
                break;
            case "read_by_date":
                logListener.onLogListReceived((List<Log>) o);
                debugLog("Showing All Logs By Date");
                break;
            case "read_as_list":
                logListener.onLogListReceived((List<Log>) o);
                debugLog("Showing All Logs");
                break;
            case "update":
                logListener.onLogUpdated((int) o + " Log Updated");
                debugLog((int) o + " Log Updated");
                break;
            case "delete":
                logListener.onLogDeleted((int) o + " Log Deleted");
                debugLog((int) o + " Log Deleted");
                break;
        }
    }

    private Cursor getAllLogs() {
        return DBHelper.getInstance(context).getAll("SELECT * FROM log");
    }

    public static Cursor getAllLogs(Context context) {
        return DBHelper.getInstance(context).getAll("SELECT * FROM log");
    }

    private List<Log> getAllLogsByDate(String date) {
        List<Log> logList = new ArrayList<>();
        String sqlQuery = "";
        sqlQuery += "SELECT * FROM ";
        sqlQuery += "log";
        sqlQuery += " WHERE ";
        sqlQuery += "logged_date";
        // the date is quoted and escaped so it cannot alter the query
        sqlQuery += " = " + DatabaseUtils.sqlEscapeString(String.valueOf(date));
        sqlQuery += ";";
        Cursor cursor = DBHelper.getInstance(context).getAll(sqlQuery);
        int rowCount = cursor.getCount();

        for (int i = 0; i < rowCount; i++) {
            cursor.moveToPosition(i);
            // The Log id is the stored id column, the id that deleteLog and updateLog match on.
            Log log = new Log(
                    cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getString(cursor.getColumnIndex("logged_date")),
                    cursor.getString(cursor.getColumnIndex("logged_time")),
                    cursor.getLong(cursor.getColumnIndex("person_id")));

            logList.add(log);
        }
        cursor.close();
        return logList;
    }

    /**
     * Backs read_as_list. It reads through the static getAllLogs, so its query is the same one
     * read_all uses.
     */
    public List<Log> getAllLogList() {
        List<Log> logList = new ArrayList<>();
        Cursor cursor = getAllLogs(context);
        int rowCount = cursor.getCount();

        for (int i = 0; i < rowCount; i++) {
            cursor.moveToPosition(i);
            // The id is the stored id column, as in getAllLogsByDate.
            Log log = new Log(
                    cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getString(cursor.getColumnIndex("logged_date")),
                    cursor.getString(cursor.getColumnIndex("logged_time")),
                    cursor.getLong(cursor.getColumnIndex("person_id")));

            logList.add(log);
        }
        cursor.close();
        return logList;
    }

    public static List<Log> getAllLogList(Context context) {
        List<Log> logList = new ArrayList<>();
        Cursor cursor = getAllLogs(context);
        int rowCount = cursor.getCount();

        for (int i = 0; i < rowCount; i++) {
            cursor.moveToPosition(i);
            // The id is the stored id column, as in the instance getAllLogList.
            Log log = new Log(
                    cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getString(cursor.getColumnIndex("logged_date")),
                    cursor.getString(cursor.getColumnIndex("logged_time")),
                    cursor.getLong(cursor.getColumnIndex("person_id")));

            logList.add(log);
        }
        cursor.close();
        return logList;
    }

    /**
     * Returns -1 for a null log without touching the database. log.id is not written; only the
     * date, the time and person_id are stored.
     */
    private long insertLog(Log log) {
        long rowId = -1;
        if (log != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("logged_date", log.logged_date);
            contentValues.put("logged_time", log.logged_time);
            contentValues.put("person_id", log.person_id);

            rowId = DBHelper.getInstance(context).insert("log", contentValues);
        }
        return rowId;
    }

    /**
     * An empty list returns -1 and inserts nothing. Otherwise every row goes to DBHelper in one
     * insert call, and that call's result is returned.
     */
    private long insertLogList(List<Log> logList) {
        long insertedCount = -1;
        List<ContentValues> logListContentValuesList = new ArrayList<>();
        if (logList.size() != 0) {
            for (Log log : logList) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("logged_date", log.logged_date);
                contentValues.put("logged_time", log.logged_time);
                contentValues.put("person_id", log.person_id);
                logListContentValuesList.add(contentValues);
                progress = progress + 1;
            }

            insertedCount = DBHelper.getInstance(context).insert("log", logListContentValuesList);
        }
        return insertedCount;
    }

    /**
     * Matches on the id column, the same id that the list readers give each Log.
     */
    private int deleteLog(int log_id) {
        return DBHelper.getInstance(context).delete("log", "id", log_id);
    }

    /**
     * log_id is the match key, and the values also carry log.id in the id column. For example,
     * updateLog(12, log with id 15) passes 15 as the new id value for the row matched by 12. A
     * null log returns -1.
     */
    private int updateLog(int log_id, Log log) {
        int updatedCount = -1;
        if (log != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", log.id);
            contentValues.put("logged_date", log.logged_date);
            contentValues.put("logged_time", log.logged_time);
            contentValues.put("person_id", log.person_id);

            updatedCount = DBHelper.getInstance(context).update("log", contentValues, "id", log_id);
        }
        return updatedCount;
    }

    /**
     * Every message uses the package name as its tag.
     */
    private void debugLog(String message) {
        LogUtil.debugLog("com.pelvania.inovacemini", message);
    }
}
