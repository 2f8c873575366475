/*
 * Runs one fingerprint-table operation per task on a background thread and reports the outcome to
 * a FingerprintListener. The caller executes the task with an operation name first and that
 * operation's arguments after it. doInBackground records the name in currentOperation, runs the
 * matching query through the shared DBHelper instance, and returns a raw result whose type depends
 * on the operation. onPostExecute reads currentOperation to cast that result and to pick the
 * listener callback, so the two switches must stay in step. The static overloads run the same
 * queries on the calling thread and take no listener.
 */
package com.pelvania.inovacemini.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.pelvania.inovacemini.common.utils.LogUtil;
import com.pelvania.inovacemini.database.interfaces.FingerprintListener;
import com.pelvania.inovacemini.model.Fingerprint;

import java.util.ArrayList;
import java.util.List;

/**
 * Raw AsyncTask, so params, progress and result are all Object. Every argument and result is cast
 * by its position and by the operation name, and an argument of the wrong type fails with
 * ClassCastException at the cast.
 */
public class FingerprintDBHelper extends AsyncTask {
    private Context context;

    /**
     * Counts the fingerprints converted by insertFingerprintList; onPostExecute sets it to 100
     * once a list insert finishes.
     */
    private int progress = 0;

    private Fingerprint fingerprint;

    /**
     * slot_id is set by read_by_id and save_fingerprint_template, and person_id by
     * read_by_person_id; -1 means no such operation has run on this task.
     */
    private int slot_id = -1;
    private long person_id = -1;

    private FingerprintListener fingerprintListener;

    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs only after
     * doInBackground returns, so it holds this run's operation. It stays empty when the name
     * matched no case.
     */
    private String currentOperation = "";

    public FingerprintDBHelper(Context context, FingerprintListener fingerprintListener) {
        this.context = context;
        this.fingerprintListener = fingerprintListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Any object whose toString matches a case name works here, and a null first element
        // throws. For example, execute("save_fingerprint_template", 4, bytes) puts 4 in slot_id
        // and bytes in templateData.
        String operation = objects[0].toString();
        switch (operation) {
            case "insert":
                currentOperation = "insert";
                debugLog("Inserting...");
                publishProgress(100);
                fingerprint = (Fingerprint) objects[1];
                return insertFingerprint(fingerprint);

            case "insert_list":
                currentOperation = "insert_list";
                debugLog("Inserting List...");
                List<Fingerprint> fingerprintList = (List<Fingerprint>) objects[1];
                // An empty list publishes 0 instead of dividing by zero. progress is read here
                // before insertFingerprintList increments it.
                publishProgress(fingerprintList.size() == 0 ? 0 : progress * 100 / fingerprintList.size());
                return insertFingerprintList(fingerprintList);

            case "read_by_id":
                currentOperation = "read_by_id";
                // (int) on an Object unboxes only an Integer, so the slot must be passed as an int
                // and not as a long.
                slot_id = (int) objects[1];
                debugLog("Reading " + slot_id);
                publishProgress(100);
                return getFingerprintBySlotId(slot_id);

            case "read_by_person_id":
                currentOperation = "read_by_person_id";
                // (long) unboxes only a Long, so pass 5L: a plain 5 boxes to Integer and throws
                // ClassCastException here.
                person_id = (long) objects[1];
                debugLog("Reading " + person_id);
                publishProgress(100);
                return getFingerprintsByPersonId(person_id);

            case "read_all":
                currentOperation = "read_all";
                debugLog("Reading...");
                publishProgress(100);
                return getAllFingerprints();

            case "read_as_list":
                currentOperation = "read_as_list";
                debugLog("Reading...");
                publishProgress(100);
                return getAllFingerprintListOrderedbySlot();

            case "delete":
                currentOperation = "delete";
                debugLog("Deleting...");
                publishProgress(100);
                // The count returned by DBHelper.delete becomes the result, and onPostExecute
                // casts it back to int.
                return deleteFingerprint((int) objects[1]);

            case "delete_all":
                currentOperation = "delete_all";
                debugLog("Deleting All...");
                publishProgress(100);
                return deleteAllFingerprint();

            case "save_fingerprint_template":
                currentOperation = "save_fingerprint_template";
                slot_id = (int) objects[1];
                byte[] templateData = (byte[]) objects[2];
                debugLog("Saving Template on " + slot_id + " ...");
                publishProgress(100);

                return saveTemplate(slot_id, templateData);
        }
        // An unknown operation returns null and leaves currentOperation empty, so onPostExecute
        // matches no case and calls no listener method.
        return null;
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        int progressVal = (int) values[0];
    }

    @Override
    protected void onPostExecute(Object o) {
        // Runs on the main thread. Each case casts o to the type its doInBackground branch
        // returned: long for inserts, int for delete, Cursor for read_all, Fingerprint for
        // read_by_id, List for the list reads and String for template saves.
        switch (currentOperation) {
            case "insert":
                // A null fingerprint makes insertFingerprint return -1, which is reported as "-1
                // Fingerprint Saved".
                fingerprintListener.onFingerprintInserted((long) o + " Fingerprint Saved");
                debugLog(((long) o) + " Fingerprint Saved");
                break;
            case "insert_list":
                fingerprintListener.onFingerprintInserted((long) o + " Fingerprint List Saved");
                debugLog(((long) o) + " Fingerprint List Saved");
                progress = 100;
                break;
            case "read_by_id":
                fingerprintListener.onFingerprintReceived((Fingerprint) o);
                debugLog("Completed");
                break;
            case "read_by_person_id":
                fingerprintListener.onFingerprintListReceived((List<Fingerprint>) o);
                debugLog("Completed");
                break;
            case "read_all":
                // The Cursor is passed on still open, so closing it is left to the listener.
                fingerprintListener.onFingerprintCursorReceived((Cursor) o);
                debugLog("Showing All Fingerprints");
                break;
            case "read_as_list":
                fingerprintListener.onFingerprintListReceived((List<Fingerprint>) o);
                debugLog("Showing All Fingerprint List");
                break;
            case "delete":
                fingerprintListener.onFingerprintDeleted((int) o + " Fingerprint Deleted");
                debugLog((int) o + " Fingerprint Deleted");
                break;
            case "delete_all":
                // The Cursor returned by deleteAllFingerprint is not read, and the message is
                // fixed whatever was deleted.
                fingerprintListener.onFingerprintDeleted("All Fingerprint Deleted");
                debugLog("All Fingerprint Deleted");
                break;
            case "save_fingerprint_template":
                // o is the message from saveTemplate: either the success text or "No Data" when
                // the slot has no row.
                fingerprintListener.onFingerprintInserted("Template Saving: " + (String) o);
                debugLog("Template Saving: " + (String) o);
                break;
        }
    }

    private Cursor getAllFingerprints() {
        return DBHelper.getInstance(context).getAll("SELECT * FROM fingerprint");
    }

    public static Cursor getAllFingerprints(Context context) {
        return DBHelper.getInstance(context).getAll("SELECT * FROM fingerprint");
    }

    public List<Fingerprint> getAllFingerprintList() {
        // Reads every row ordered by slot ascending, and an empty table gives an empty list. The
        // query and mapping are the same as in getAllFingerprintListOrderedbySlot.
        Cursor cursor = DBHelper.getInstance(context).getAll("SELECT * FROM fingerprint ORDER BY slot ASC");
        List<Fingerprint> fingersList = new ArrayList<>();
        int rowCount = cursor.getCount();

        for (int i = 0; i < rowCount; i++) {
            cursor.moveToPosition(i);
            Fingerprint fingerprint = new Fingerprint(
                    cursor.getInt(cursor.getColumnIndex("slot")),
                    cursor.getLong(cursor.getColumnIndex("person_id")),
                    cursor.getBlob(cursor.getColumnIndex("template_data")));
            fingersList.add(fingerprint);
        }
        cursor.close();
        return fingersList;
    }

    /**
     * Static twin of the instance method for callers without a task; it runs on the calling
     * thread.
     */
    public static List<Fingerprint> getAllFingerprintList(Context context) {
        Cursor cursor = DBHelper.getInstance(context).getAll("SELECT * FROM fingerprint ORDER BY slot ASC");
        List<Fingerprint> fingersList = new ArrayList<>();
        int rowCount = cursor.getCount();

        for (int i = 0; i < rowCount; i++) {
            cursor.moveToPosition(i);
            Fingerprint fingerprint = new Fingerprint(
                    cursor.getInt(cursor.getColumnIndex("slot")),
                    cursor.getLong(cursor.getColumnIndex("person_id")),
                    cursor.getBlob(cursor.getColumnIndex("template_data")));
            fingersList.add(fingerprint);
        }
        cursor.close();
        return fingersList;
    }

    /**
     * Backs the read_as_list operation.
     */
    public List<Fingerprint> getAllFingerprintListOrderedbySlot() {
        Cursor cursor = DBHelper.getInstance(context).getAll("SELECT * FROM fingerprint ORDER BY slot ASC");
        List<Fingerprint> fingersList = new ArrayList<>();
        int rowCount = cursor.getCount();
        for (int i = 0; i < rowCount; i++) {
            cursor.moveToPosition(i);
            Fingerprint fingerprint = new Fingerprint(
                    cursor.getInt(cursor.getColumnIndex("slot")),
                    cursor.getLong(cursor.getColumnIndex("person_id")),
                    cursor.getBlob(cursor.getColumnIndex("template_data")));
            fingersList.add(fingerprint);
        }
        cursor.close();
        return fingersList;
    }

    public static List<Fingerprint> getAllFingerprintListOrderedbySlot(Context context) {
        Cursor cursor = DBHelper.getInstance(context).getAll("SELECT * FROM fingerprint ORDER BY slot ASC");
        List<Fingerprint> fingersList = new ArrayList<>();
        int rowCount = cursor.getCount();
        for (int i = 0; i < rowCount; i++) {
            cursor.moveToPosition(i);
            Fingerprint fingerprint = new Fingerprint(
                    cursor.getInt(cursor.getColumnIndex("slot")),
                    cursor.getLong(cursor.getColumnIndex("person_id")),
                    cursor.getBlob(cursor.getColumnIndex("template_data")));
            fingersList.add(fingerprint);
        }
        cursor.close();
        return fingersList;
    }

    public Fingerprint getFingerprintBySlotId(int slot_id) {
        // slot_id is an int, so only a number is concatenated into the query; slot 7 gives SELECT
        // * FROM fingerprint WHERE slot = 7.
        String query = "SELECT * FROM fingerprint WHERE slot" + " = " + slot_id;
        debugLog(query);
        Cursor cursor = DBHelper.getInstance(context).getAll(query);
        Fingerprint fingerprint = null;
        if (cursor != null) {
            // The result of moveToPosition is not checked. With no row the column reads throw, the
            // catch prints the trace, and null is returned.
            cursor.moveToPosition(0);
            try {
                fingerprint = new Fingerprint(
                        cursor.getInt(cursor.getColumnIndex("slot")),
                        cursor.getLong(cursor.getColumnIndex("person_id")),
                        cursor.getBlob(cursor.getColumnIndex("template_data")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            cursor.close();
        }
        return fingerprint;
    }

    /**
     * Same query as the instance version, but without the try/catch around the column reads; a
     * slot with no row gives null.
     */
    public static Fingerprint getFingerprintBySlotId(Context context, int slot_id) {
        String query = "SELECT * FROM fingerprint WHERE slot" + " = " + slot_id;
        debugLog(query);
        Cursor cursor = DBHelper.getInstance(context).getAll(query);
        Fingerprint fingerprint = null;
        if (cursor != null) {
            if (cursor.moveToPosition(0)) {
                fingerprint = new Fingerprint(
                        cursor.getInt(cursor.getColumnIndex("slot")),
                        cursor.getLong(cursor.getColumnIndex("person_id")),
                        cursor.getBlob(cursor.getColumnIndex("template_data")));
            }
            cursor.close();
        }

        return fingerprint;
    }


    public List<Fingerprint> getFingerprintsByPersonId(long person_id) {
        // Returns every fingerprint stored for one person, in the order the query yields them; a
        // person with none gives an empty list.
        String query = "SELECT * FROM fingerprint WHERE person_id" + " = " + person_id;
        debugLog(query);
        Cursor cursor = DBHelper.getInstance(context).getAll(query);
        List<Fingerprint> fingersList = new ArrayList<>();
        int rowCount = cursor.getCount();
        for (int i = 0; i < rowCount; i++) {
            cursor.moveToPosition(i);
            Fingerprint fingerprint = new Fingerprint(
                    cursor.getInt(cursor.getColumnIndex("slot")),
                    cursor.getLong(cursor.getColumnIndex("person_id")),
                    cursor.getBlob(cursor.getColumnIndex("template_data")));
            fingersList.add(fingerprint);
        }
        cursor.close();
        return fingersList;
    }

    /**
     * Static twin of the instance method; it runs on the calling thread.
     */
    public static List<Fingerprint> getFingerprintsByPersonId(Context context, long person_id) {
        String query = "SELECT * FROM fingerprint WHERE person_id" + " = " + person_id;
        debugLog(query);
        Cursor cursor = DBHelper.getInstance(context).getAll(query);
        List<Fingerprint> fingersList = new ArrayList<>();
        int rowCount = cursor.getCount();
        for (int i = 0; i < rowCount; i++) {
            cursor.moveToPosition(i);
            Fingerprint fingerprint = new Fingerprint(
                    cursor.getInt(cursor.getColumnIndex("slot")),
                    cursor.getLong(cursor.getColumnIndex("person_id")),
                    cursor.getBlob(cursor.getColumnIndex("template_data")));
            fingersList.add(fingerprint);
        }
        cursor.close();
        return fingersList;
    }

    /**
     * Returns -1 for a null fingerprint without touching the database, and otherwise the value
     * DBHelper.insert returns.
     */
    private long insertFingerprint(Fingerprint fingerprint) {
        long rowId = -1;
        if (fingerprint != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("slot", fingerprint.slot);
            contentValues.put("person_id", fingerprint.person_id);
            contentValues.put("template_data", fingerprint.template_data);

            rowId = DBHelper.getInstance(context).insert("fingerprint", contentValues);
        }
        return rowId;
    }

    /**
     * An empty list returns -1 and inserts nothing. Otherwise all rows go to DBHelper in a single
     * insert call, and that call's result is returned.
     */
    private long insertFingerprintList(List<Fingerprint> fingerprintList) {
        long insertedCount = -1;
        List<ContentValues> fingerprintContentValuesList = new ArrayList<>();
        if (fingerprintList.size() != 0) {
            for (Fingerprint fingerprint : fingerprintList) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("slot", fingerprint.slot);
                contentValues.put("person_id", fingerprint.person_id);
                contentValues.put("template_data", fingerprint.template_data);
                fingerprintContentValuesList.add(contentValues);
                // Advances one step per converted fingerprint, so three fingerprints take progress
                // from 0 to 3.
                progress = progress + 1;
            }

            insertedCount = DBHelper.getInstance(context).insert("fingerprint", fingerprintContentValuesList);
        }
        return insertedCount;
    }


    private int deleteFingerprint(int slot) {
        return DBHelper.getInstance(context).delete("fingerprint", "slot", slot);
    }

    /**
     * DELETE FROM fingerprint; runs through getAll, the same path as the SELECT queries, and the
     * resulting Cursor is returned as the task result.
     */
    private Cursor deleteAllFingerprint() {
        String sqlQuery = "";
        sqlQuery += "DELETE FROM ";
        sqlQuery += "fingerprint";
        sqlQuery += ";";
        debugLog(sqlQuery);
        return DBHelper.getInstance(context).getAll(sqlQuery);
    }

    /**
     * Replaces only the template bytes of an existing slot. The current row is read to keep its
     * slot and person_id, and the new bytes go into template_data. A slot with no row gets no
     * insert and returns "No Data". Otherwise the success text is returned without checking any
     * result from UpdateTemplate.
     */
    public String saveTemplate(int slot, byte[] template_data) {
        String sqlQuery = "";
        sqlQuery += "SELECT * FROM ";
        sqlQuery += "fingerprint";
        sqlQuery += " WHERE ";
        sqlQuery += "slot";
        sqlQuery += " = " + slot;
        sqlQuery += ";";
        debugLog(sqlQuery);
        Cursor cursor = DBHelper.getInstance(context).getAll(sqlQuery);
        String mess = "";
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            Fingerprint fingerprint = new Fingerprint(
                    cursor.getInt(cursor.getColumnIndex("slot")),
                    cursor.getLong(cursor.getColumnIndex("person_id")),
                    cursor.getBlob(cursor.getColumnIndex("template_data")));

            ContentValues contentValues = new ContentValues();
            contentValues.put("slot", fingerprint.slot);
            contentValues.put("person_id", fingerprint.person_id);
            contentValues.put("template_data", template_data);

            DBHelper.getInstance(context).UpdateTemplate(slot, contentValues);
            mess = "Successfully Saved Template";
        } else {
            debugLog("NULL NULL NULL NULL NULL");
            mess = "No Data";
        }
        cursor.close();
        return mess;
    }

    /**
     * Does the same read-then-update as the instance saveTemplate but returns nothing, so a caller
     * cannot tell a missing slot from a saved one. The cursor is closed before the update runs.
     */
    public static void saveTemplate(Context context, int slot, byte[] template_data) {
        String sqlQuery = "";
        sqlQuery += "SELECT * FROM ";
        sqlQuery += "fingerprint";
        sqlQuery += " WHERE ";
        sqlQuery += "slot";
        sqlQuery += " = " + slot;
        sqlQuery += ";";
        debugLog(sqlQuery);
        Cursor cursor = DBHelper.getInstance(context).getAll(sqlQuery);
        Fingerprint fingerprint = null;
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            fingerprint = new Fingerprint(
                    cursor.getInt(cursor.getColumnIndex("slot")),
                    cursor.getLong(cursor.getColumnIndex("person_id")),
                    cursor.getBlob(cursor.getColumnIndex("template_data")));
        } else {
            debugLog("NULL NULL NULL NULL NULL");
        }
        cursor.close();

        if (fingerprint != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("slot", fingerprint.slot);
            contentValues.put("person_id", fingerprint.person_id);
            contentValues.put("template_data", template_data);

            DBHelper.getInstance(context).UpdateTemplate(slot, contentValues);
        }
    }

    /**
     * Static so that the static overloads can log too; every message uses the package name as its
     * tag.
     */
    private static void debugLog(String message) {
        LogUtil.debugLog("com.pelvania.inovacemini", message);
    }
}
