/*
 * Wraps one SQLite database behind a process-wide singleton: getInstance builds the instance
 * together with a static DataBaseOpenHelper, and each query or write method opens the database
 * through that helper. Writes run inside transactions and report the SQLite row count or row id,
 * with -1 when the call throws; exceptions are printed, not rethrown. Reads return a cursor
 * already on its first row. After closeDbOpenHelper, the next getInstance call builds a fresh
 * instance and open helper.
 */
package com.pelvania.inovacemini.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvania.inovacemini.common.utils.LogUtil;

import java.util.List;

public class DBHelper {

    private static final int DATABASE_VERSION = 1;

    /**
     * Holds the application context, so the singleton keeps no Activity alive.
     */
    private final Context context;
    private ContentResolver contentResolver;

    /**
     * Shared across the process; set and cleared only by getInstance and closeDbOpenHelper.
     */
    private static DBHelper instance;
    private static DataBaseOpenHelper dOpenHelper;

    private DBHelper(Context context) {
        this.context = context.getApplicationContext();
        this.contentResolver = this.context.getContentResolver();
    }

    /**
     * Synchronized so two threads calling it first cannot build two helpers; on later calls the
     * context argument is ignored.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if (DBHelper.instance == null) {
            DBHelper.instance = new DBHelper(context);
            dOpenHelper = new DataBaseOpenHelper(context.getApplicationContext(), "db_tipsoi_mini", DATABASE_VERSION);
        }
        return DBHelper.instance;
    }

    public void closeDbOpenHelper() {
        if (dOpenHelper != null) {
            dOpenHelper.close();
        }
        // Only the instance is cleared, so the following getInstance call replaces both the
        // instance and the closed helper.
        DBHelper.instance = null;
    }

    /**
     * The caller owns the returned cursor and must close it; it is null when rawQuery throws, and
     * on an empty result moveToFirst leaves it past the end.
     */
    public Cursor getAll(String rawQuery) {
        debugLog("QUERY: " + rawQuery);
        SQLiteDatabase database = dOpenHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(rawQuery, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        debugLog("Retrieved Data from the table.");
        return cursor;
    }

    /**
     * A row that clashes with an existing row on a primary key or UNIQUE column replaces that row;
     * the result is the new row id, or -1 on failure.
     */
    public long insert(String table, ContentValues values) {
        SQLiteDatabase database = dOpenHelper.getWritableDatabase();
        database.beginTransaction();
        long success = -1;
        try {
            success = database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            debugLog("Inserted into the " + table + " table.");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The transaction is committed whether or not the insert threw, so the return value is the
        // only sign of failure.
        database.setTransactionSuccessful();
        database.endTransaction();
        return success;
    }

    /**
     * Counts rows whose insert did not return -1: three values with one failing give 2, and an
     * empty list gives 0.
     */
    public long insert(String table, List<ContentValues> valuesList) {
        SQLiteDatabase database = dOpenHelper.getWritableDatabase();
        database.beginTransaction();
        long success = 0;
        try {
            for (ContentValues values : valuesList) {
                if (database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1) {
                    success++;
                }
            }
            database.setTransactionSuccessful();
            debugLog("Inserted List<" + table + "> into the " + table + " table.");
        } catch (Exception e) {
            // The transaction is not marked successful, so none of the rows is kept.
            e.printStackTrace();
            success = -1;
        }
        database.endTransaction();
        return success;
    }

    /**
     * Returns the number of rows removed, or -1 if delete threw; the transaction commits either
     * way.
     */
    public int delete(String table, String columnStr, long params) {
        SQLiteDatabase database = dOpenHelper.getWritableDatabase();
        database.beginTransaction();
        int success = -1;
        try {
            success = database.delete(table, columnStr + " = " + "\"" + params + "\"", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        debugLog("Deleted from the " + table + " table with id: " + params);
        return success;
    }

    public int delete(String table, String columnStr01, String columnStr02, int params01, int params02) {
        SQLiteDatabase database = dOpenHelper.getWritableDatabase();
        database.beginTransaction();
        int success = -1;
        try {
            // Both integers are written into the SQL as numbers, and a row is removed only when
            // both columns match.
            success = database.delete(table, columnStr01 + " = " + params01 + " AND " + columnStr02 + " = " + params02, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        debugLog("Deleted from the " + table + " table with id: " + params01 + " and " + params02);

        return success;
    }

    public int delete(String table, String columnStr01, String columnStr02, String columnStr03, String params01, String params02, long params03) {
        SQLiteDatabase database = dOpenHelper.getWritableDatabase();
        database.beginTransaction();
        int success = -1;
        try {
            // string values are bound as arguments instead of being spliced into the SQL
            success = database.delete(table, columnStr01 + " = ?" + " AND " + columnStr02 + " = ?" + " AND " + columnStr03 + " = " + params03,
                    new String[]{String.valueOf(params01), String.valueOf(params02)});

        } catch (Exception e) {
            e.printStackTrace();
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        debugLog("Deleted from the " + table + " table with id: " + params01 + " and " + params02);

        return success;
    }


    /**
     * The value is bound as an argument, so it is compared as text.
     */
    public int update(String table, ContentValues values, String columnStr, String params) {
        SQLiteDatabase database = dOpenHelper.getWritableDatabase();
        database.beginTransaction();
        int success = -1;
        try {
            success = database.update(table, values, columnStr + " = ?", new String[]{String.valueOf(params)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        debugLog("Updated into the " + table + " table for id: " + params);
        return success;
    }


    public int update(String table, ContentValues values, String columnStr, long params) {
        SQLiteDatabase database = dOpenHelper.getWritableDatabase();
        database.beginTransaction();
        int success = -1;
        try {
            // The long is written into the clause as a number, unlike the String overload, which
            // binds it.
            success = database.update(table, values, columnStr + " = " + params, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        debugLog("Updated into the " + table + " table for id: " + params);
        return success;
    }


    /**
     * The two string values are bound as arguments and the long is written into the clause; all
     * three columns must match.
     */
    public int update(String table, ContentValues values, String columnStr01, String columnStr02, String columnStr03, String params01, String params02, long params03) {
        SQLiteDatabase database = dOpenHelper.getWritableDatabase();
        database.beginTransaction();
        int success = -1;
        try {
            success = database.update(table, values, columnStr01 + " = ?" + " AND " + columnStr02 + " = ?" + " AND " + columnStr03 + " = " + params03,
                    new String[]{String.valueOf(params01), String.valueOf(params02)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        debugLog("Updated into the " + table);
        return success;
    }


    /**
     * Same as getAll but opens a readable database and logs nothing; the caller closes the cursor.
     */
    public Cursor Query(String query) {
        SQLiteDatabase mDb = dOpenHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = mDb.rawQuery(query, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Returns the number of rows changed, or -1 when the update throws.
     */
    public int UpdateTemplate(int slot, ContentValues values) {
        SQLiteDatabase database = dOpenHelper.getWritableDatabase();
        database.beginTransaction();
        int success = -1;
        try {
            // The slot is written in as an integer; since slot is UNIQUE in the fingerprint table,
            // at most one row changes.
            success = database.update("fingerprint", values, "slot = " + slot, null);
            // Marked successful only after the update returns, so a throw rolls the transaction
            // back, unlike the other update methods.
            database.setTransactionSuccessful();
            debugLog("Updated Template for slot: " + slot);
        } catch (Exception e) {
            e.printStackTrace();
            debugLog("Update Template for slot: " + slot + " FAILED!");
        }
        database.endTransaction();
        return success;
    }

    /**
     * Clears person, fingerprint, log and report but not device, and returns 1 only if all four
     * deletes ran. No transaction wraps them, so tables emptied before a throw stay empty and the
     * result is 0.
     */
    public int deleteAll() {
        SQLiteDatabase database = dOpenHelper.getReadableDatabase();
        int success = 0;
        try {
            database.delete("person", null, null);
            database.delete("fingerprint", null, null);
            database.delete("log", null, null);
            database.delete("report", null, null);
            success = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    private static void debugLog(String s) {
        LogUtil.debugLog("com.pelvania.inovacemini", s);
    }
}
