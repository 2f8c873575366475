/*
 * Describes the database schema and builds it: on a new database onCreate creates the person,
 * device, fingerprint, log and report tables, and fingerprint and report refer to person by its
 * id. onUpgrade picks one migration step from the stored version. The key and UNIQUE constraints
 * set here decide which rows DBHelper's replace-on-conflict inserts overwrite.
 */
package com.pelvania.inovacemini.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseOpenHelper extends SQLiteOpenHelper {
    private final String name;
    private final int newVersion;

    public DataBaseOpenHelper(Context context, String name, int newVersion) {
        super(context, name, null, newVersion);
        this.newVersion = newVersion;
        this.name = name;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createPersonTable(db);
        createDeviceTable(db);
        createFingerPrintTable(db);
        createLogTable(db);
        createReportTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only the step for the stored version: going from 1 to 3 calls dbUpdateToVersion_2
        // alone. A stored version outside 1 to 3 throws.
        switch (oldVersion) {
            case 1:
                dbUpdateToVersion_2(db, oldVersion, newVersion);
                break;
            case 2:
                dbUpdateToVersion_3(db, oldVersion, newVersion);
                break;
            case 3:
                dbUpdateToVersion_4(db, oldVersion, newVersion);
                break;
            default:
                throw new IllegalStateException("onUpgrade() with unknown oldVersion " + oldVersion);
        }
    }

    private void createPersonTable(SQLiteDatabase db) {
        // Since employee_id is UNIQUE, a replace-on-conflict insert of a person with an existing
        // employee_id but a new id removes the older row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "person" + "(" +
                "id" + " INTEGER PRIMARY KEY UNIQUE, " +
                "name" + " TEXT NOT NULL, " +
                "employee_id" + " TEXT NOT NULL UNIQUE, " +
                "designation" + " TEXT NOT NULL, " +
                "image" + " BLOB)"
        );

    }

    private void createDeviceTable(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + "device" + "(" +
                "id" + " text primary key, " +
                "name" + " text, " +
                "location" + " text)");

    }

    private void createFingerPrintTable(SQLiteDatabase db) {
        // Slot is the key that DBHelper.UpdateTemplate matches on, and each slot holds one
        // template for one person.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "fingerprint" + "(" +
                "slot" + " INTEGER NOT NULL UNIQUE, " +
                "person_id" + " INTEGER NOT NULL," +
                "template_data" + " BLOB," +
                "FOREIGN KEY (" + "person_id" + ") " + "REFERENCES " + "person" + "(" + "id" + ")" +
                ")"
        );
    }

    private void createLogTable(SQLiteDatabase db) {
        // The UNIQUE constraint allows one entry per person per date and time; a repeat insert
        // through DBHelper replaces that entry.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "log" + "(" +
                "id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "logged_date" + " TEXT NOT NULL, " +
                "logged_time" + " TEXT NOT NULL, " +
                "person_id" + " INTEGER NOT NULL, " +
                "CONSTRAINT log_person " + "UNIQUE (" + "logged_date" + ", " + "logged_time" + ", " + "person_id" + ")" + ")"
        );
    }

    private void createReportTable(SQLiteDatabase db) {
        // One row per person, date and entry time. exit_time may stay null while an entry is still
        // open, and hour_in_milis is required.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "report" + "(" +

                "report_date" + " TEXT NOT NULL, " +
                "person_id" + " INTEGER NOT NULL, " +
                "entry_time" + " TEXT NOT NULL, " +
                "exit_time" + " TEXT, " +
                "status" + " TEXT NOT NULL, " +
                "hour_in_milis" + " LONG NOT NULL," +

                "FOREIGN KEY (" + "person_id" + ") " + "REFERENCES " + "person" + "(" + "id" + "), " +
                "CONSTRAINT log_person " + "UNIQUE (" + "report_date" + ", " + "person_id" + ", " + "entry_time" + ")" + ")"
        );
    }


    private void dbUpdateToVersion_2(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void dbUpdateToVersion_3(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void dbUpdateToVersion_4(SQLiteDatabase db, int oldVersion, int newVersion) { }

    private void dropTable(SQLiteDatabase db, String tableName) {
        db.execSQL("DROP TABLE [IF EXISTS] " + tableName + ";");
    }
}
