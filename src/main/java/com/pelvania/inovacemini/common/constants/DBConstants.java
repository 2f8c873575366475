package com.pelvania.inovacemini.common.constants;

import android.net.Uri;

public class DBConstants {
    //For Logs
    public static final String TAG = "DataBaseOpenHelper";

    //For Database
    public static final String DB_PATH = "/data/data/com.pelvania.inovacemini/databases/db_tipsoi_mini";
    /**
     * Same text as the last segment of DB_PATH.
     */
    public static final String DB_INOVACE = "db_tipsoi_mini";

    //Table Person
    public static final String DB_TABLE_PERSON = "person";
    /**
     * Several tables reuse the column names "id" and "name". Any query that touches more than one
     * table must qualify these columns with the table name.
     */
    public static final String KEY_PERSON_ID = "id";
    public static final String KEY_PERSON_NAME = "name";
    public static final String KEY_PERSON_EMPLOYEE_ID = "employee_id";
    public static final String KEY_PERSON_DESIGNATION = "designation";
    public static final String KEY_PERSON_IMAGE = "image";

    //Table Person Fingerprint Template
    public static final String DB_TABLE_FINGERPRINT = "fingerprint";
    /**
     * Uses the same column text, "person_id", as the log and report tables, so in joins this
     * column also needs its table prefix.
     */
    public static final String KEY_FINGERPRINT_PERSON_ID = "person_id";
    public static final String KEY_FINGERPRINT_SLOT = "slot";
    public static final String KEY_FINGERPRINT_TEMPLATE_DATA = "template_data";

    //Table Device Log
    public static final String DB_TABLE_LOG = "log";
    /**
     * The log table's id column shares the text "id" with the person and device tables.
     */
    public static final String KEY_LOG_ID = "id";
    public static final String KEY_LOG_PERSON_ID = "person_id";
    public static final String KEY_LOG_LOGGED_DATE = "logged_date";
    public static final String KEY_LOG_LOGGED_TIME = "logged_time";

    //Table Person Report
    public static final String DB_TABLE_REPORT = "report";
    public static final String KEY_REPORT_PERSON_ID = "person_id";
    public static final String KEY_REPORT_DATE = "report_date";
    public static final String KEY_REPORT_HOUR_IN_MILIS = "hour_in_milis";
    public static final String KEY_REPORT_ENTRY_TIME = "entry_time";
    public static final String KEY_REPORT_EXIT_TIME = "exit_time";
    public static final String KEY_REPORT_STATUS = "status";

    //Table Device
    public static final String DB_TABLE_DEVICE = "device";
    public static final String KEY_DEVICE_ID = "id";
    public static final String KEY_DEVICE_LOCATION = "location";
    public static final String KEY_DEVICE_NAME = "name";

    //Table URIs
    public static final Uri DB_TABLE_PERSON_URI = Uri.parse("sqlite://"
            + AppConstants.ApplicationPackage + "/" + DB_TABLE_PERSON);
    public static final Uri DB_TABLE_FINGERPRINT_URI = Uri.parse("sqlite://"
            + AppConstants.ApplicationPackage + "/" + DB_TABLE_FINGERPRINT);
    public static final Uri DB_TABLE_LOG_URI = Uri.parse("sqlite://"
            + AppConstants.ApplicationPackage + "/" + DB_TABLE_LOG);
    public static final Uri DB_TABLE_REPORT_URI = Uri.parse("sqlite://"
            + AppConstants.ApplicationPackage + "/" + DB_TABLE_REPORT);

    //For Database Operations
    public static final String OPERATION_INSERT = "insert";
    /**
     * Operation tags are plain strings matched by exact text, and all fourteen values are
     * distinct, so each tag selects exactly one action. A new tag must not reuse an existing
     * value.
     */
    public static final String OPERATION_INSERT_LIST = "insert_list";
    public static final String OPERATION_SAVE_TEMPLATE = "save_fingerprint_template";
    public static final String OPERATION_DELETE = "delete";
    public static final String OPERATION_DELETE_ALL = "delete_all";
    public static final String OPERATION_UPDATE = "update";
    public static final String OPERATION_READ = "read";
    public static final String OPERATION_READ_ALL = "read_all";
    public static final String OPERATION_READ_AS_LIST = "read_as_list";
    public static final String OPERATION_READ_BY_PERSON_ID = "read_by_person_id";
    public static final String OPERATION_READ_BY_PERSON_ID_DATE = "read_by_person_id_date";
    public static final String OPERATION_READ_BY_DATE = "read_by_date";
    public static final String OPERATION_READ_BY_SINGLE_DATE = "read_by_single_date";
    public static final String OPERATION_READ_BY_ID = "read_by_id";

}
