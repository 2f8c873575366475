/*
 * Runs create, read, update and delete operations on the person table, either on a background
 * thread through AsyncTask or synchronously through the public and static methods. A caller
 * executes a new instance with an operation name as the first argument and, where needed, a
 * Person, a list of Person or a Long id as the second. doInBackground records that name in
 * currentOperation and returns the database result; onPostExecute then switches on
 * currentOperation to cast the result and call the matching PersonListener method. Every query
 * goes through the DBHelper singleton, and every read rebuilds Person objects from the same five
 * columns.
 */
package com.pelvania.inovacemini.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.pelvania.inovacemini.common.utils.LogUtil;
import com.pelvania.inovacemini.database.interfaces.PersonListener;
import com.pelvania.inovacemini.model.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses the raw AsyncTask type, so arguments and results are all Object and each branch casts them;
 * an instance serves one execution, because currentOperation is set in the background and read
 * afterwards on the main thread.
 */
public class PersonDBHelper extends AsyncTask {

    /**
     * Used for every DBHelper.getInstance lookup made by the instance methods; the static
     * overloads take their own context instead.
     */
    private Context context;

    private final String TAG = "com.pelvania.inovacemini";
    private PersonListener personListener;

    private int progress = 0;

    /**
     * Set from the second argument for insert and update, then passed straight to insertPerson or
     * updatePerson.
     */
    private Person person;

    /**
     * Written by doInBackground and read by onPostExecute; it stays empty for read and for
     * unrecognised names, so no callback fires for those.
     */
    private String currentOperation = "";

    public PersonDBHelper(Context context, PersonListener listener) {
        this.context = context;
        this.personListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // objects[0] must be non-null, since its toString selects the branch. Each branch sets
        // currentOperation before doing the work so onPostExecute knows how to cast the result.
        switch (objects[0].toString()) {
            case "insert":
                currentOperation = "insert";
                debugLog("Inserting...");
                // Publishes a fixed 100 before the work starts; onProgressUpdate only reads it.
                publishProgress(100);
                person = (Person) objects[1];
                return insertPerson(person);
            case "insert_list":
                currentOperation = "insert_list";
                debugLog("Inserting List...");
                publishProgress(100);
                return insertPersonList((List<Person>) objects[1]);
            case "update":
                currentOperation = "update";
                debugLog("Updating...");
                publishProgress(100);
                person = (Person) objects[1];
                return updatePerson(person);
            // Returns without setting currentOperation, so onPostExecute matches no case and the
            // listener is not called.
            case "read":
                return null;
            case "read_by_id":
                currentOperation = "read_by_id";
                // The id must arrive boxed as a Long; an Integer here would throw
                // ClassCastException.
                long id = (long) objects[1];
                debugLog("Reading " + id + " ...");
                publishProgress(100);
                return getPersonById(id);
            case "read_all":
                currentOperation = "read_all";
                debugLog("Reading...");
                publishProgress(100);
                return getAllPersons();
            case "read_as_list":
                currentOperation = "read_as_list";
                debugLog("Reading...");
                publishProgress(100);
                return getAllPersonsList();
            case "delete":
                currentOperation = "delete";
                debugLog("Deleting...");
                publishProgress(100);
                return deletePerson((long) objects[1]);
        }
        // Reached only for unrecognised operation names; currentOperation stays empty, so nothing
        // is delivered.
        return null;
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // The value is read and discarded; no progress is shown.
        int current = (int) values[0];
    }

    @Override
    protected void onPostExecute(Object o) {

        switch (currentOperation) {
            case "insert":
                // The result arrives as a Long, so 7 gives the message "7 Person Saved", and -1
                // comes back when the Person was null.
                debugLog(((Long) o) + " Person Saved");
                personListener.onPersonInserted(((Long) o) + " Person Saved");
                break;

            // A batch insert reports through the same onPersonInserted callback as a single
            // insert, told apart only by the message text.
            case "insert_list":
                debugLog(((Long) o) + " Person List Saved");
                personListener.onPersonInserted(((Long) o) + " Person List Saved");
                break;

            case "read":
                debugLog("Completed");
                break;

            case "read_by_id":
                personListener.onPersonReceived((Person) o);
                debugLog("Completed");
                break;

            case "read_as_list":
                personListener.onPersonListReceived((List<Person>) o);
                debugLog("Completed");
                break;

            case "read_all":
                // The Cursor is handed over open and is not closed in this class.
                personListener.onPersonCursorReceived((Cursor) o);
                debugLog("Showing All Persons");
                break;

            case "update":
                // update and delete return int values, so the cast is to int rather than Long.
                personListener.onPersonUpdated(((int) o) + " Person Updated");
                debugLog(((int) o) + " Person Updated");
                break;

            case "delete":
                personListener.onPersonDeleted(((int) o) + " Person Deleted");
                debugLog(((int) o) + " Person Deleted");
                break;
        }
    }

    private Cursor getAllPersons() {
        return DBHelper.getInstance(context).getAll("SELECT * FROM person ORDER BY id ASC");
    }

    public static Cursor getAllPersons(Context context) {
        // Same query as the private overload, but it runs on the calling thread with the given
        // context.
        return DBHelper.getInstance(context).getAll("SELECT * FROM person ORDER BY id ASC");
    }

    public List<Person> getAllPersonsList() {
        List<Person> list = new ArrayList<>();

        // Orders by employee_id, whereas the static overload orders by id. The cursor is walked by
        // position and closed before returning, so an empty table yields an empty list.
        Cursor c = DBHelper.getInstance(context).getAll("SELECT * FROM person ORDER BY employee_id ASC");
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            // Columns are looked up by name, so the constructor always receives id, name,
            // employee_id, designation and image in that order.
            Person person = new Person(
                    c.getLong(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("name")),
                    c.getString(c.getColumnIndex("employee_id")),
                    c.getString(c.getColumnIndex("designation")),
                    c.getBlob(c.getColumnIndex("image"))
            );
            list.add(person);
        }
        c.close();

        return list;
    }

    public static List<Person> getAllPersonsList(Context context) {
        List<Person> list = new ArrayList<>();

        Cursor c = DBHelper.getInstance(context).getAll("SELECT * FROM person ORDER BY id ASC");
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            Person person = new Person(
                    c.getLong(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("name")),
                    c.getString(c.getColumnIndex("employee_id")),
                    c.getString(c.getColumnIndex("designation")),
                    c.getBlob(c.getColumnIndex("image"))
            );
            list.add(person);
        }
        c.close();

        return list;
    }

    public Person getPersonById(long id) {
        // The long is concatenated directly into the SQL; only the first matching row is used.
        String query = "SELECT * FROM person WHERE id = " + id + ";";
        Cursor c = DBHelper.getInstance(context).getAll(query);
        // Moving before the count check is harmless on an empty cursor: the move returns false and
        // the check below returns null.
        c.moveToPosition(0);

        if (c.getCount() > 0) {
            Person person = new Person(
                    c.getLong(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("name")),
                    c.getString(c.getColumnIndex("employee_id")),
                    c.getString(c.getColumnIndex("designation")),
                    c.getBlob(c.getColumnIndex("image"))
            );
            c.close();
            return person;
        }
        c.close();
        return null;
    }


    /**
     * Synchronous variant that checks the count before moving to the first row, and logs the query
     * and a marker line when nothing matches.
     */
    public static Person getPersonById(Context context, long id) {
        String query = "SELECT * FROM person WHERE id = " + id + ";";
        debugLog(query);
        Cursor c = DBHelper.getInstance(context).getAll(query);

        if (c.getCount() != 0) {
            c.moveToFirst();
            Person person = new Person(
                    c.getLong(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("name")),
                    c.getString(c.getColumnIndex("employee_id")),
                    c.getString(c.getColumnIndex("designation")),
                    c.getBlob(c.getColumnIndex("image"))
            );
            c.close();
            return person;
        }
        c.close();

        debugLog("NULL NULL NULL NULL NULL");
        return null;
    }


    public Person getPersonByEmployeeId(String id) {
        // The employee id goes inside a double-quoted literal after escapeQuotes doubles any
        // embedded double quote. Only the first matching row is returned, or null when none match.
        String query = "SELECT * FROM person WHERE employee_id = \"" + escapeQuotes(id) + "\";";
        Cursor c = DBHelper.getInstance(context).getAll(query);
        c.moveToPosition(0);

        if (c.getCount() > 0) {
            Person person = new Person(
                    c.getLong(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("name")),
                    c.getString(c.getColumnIndex("employee_id")),
                    c.getString(c.getColumnIndex("designation")),
                    c.getBlob(c.getColumnIndex("image"))
            );
            c.close();
            return person;
        }
        c.close();
        return null;
    }


    public static Person getPersonByEmployeeId(Context context, String id) {
        String query = "SELECT * FROM person WHERE employee_id = \"" + escapeQuotes(id) + "\";";
        debugLog(query);
        Cursor c = DBHelper.getInstance(context).getAll(query);

        if (c.getCount() != 0) {
            c.moveToFirst();
            Person person = new Person(
                    c.getLong(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("name")),
                    c.getString(c.getColumnIndex("employee_id")),
                    c.getString(c.getColumnIndex("designation")),
                    c.getBlob(c.getColumnIndex("image"))
            );
            c.close();
            return person;
        }
        c.close();

        debugLog("NULL NULL NULL NULL NULL");
        return null;
    }


    public Person searchPerson(String key) {
        String escaped = escapeQuotes(key);
        // Matches the key anywhere in employee_id or name, so the key "an" finds any name
        // containing it. A percent sign or underscore in the key still acts as a LIKE wildcard,
        // and a null key becomes the text null in the pattern.
        String query = "SELECT * FROM person WHERE employee_id LIKE \"%" + escaped + "%\" OR name LIKE \"%" + escaped + "%\";";
        Cursor c = DBHelper.getInstance(context).getAll(query);
        c.moveToPosition(0);

        // Only the first row of a possibly multi-row result is returned.
        if (c.getCount() > 0) {
            Person person = new Person(
                    c.getLong(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("name")),
                    c.getString(c.getColumnIndex("employee_id")),
                    c.getString(c.getColumnIndex("designation")),
                    c.getBlob(c.getColumnIndex("image"))
            );
            c.close();
            return person;
        }
        c.close();
        return null;
    }


    /**
     * Synchronous variant of searchPerson that also logs the query, and logs No Result when
     * nothing matches.
     */
    public static Person searchPerson(Context context, String key) {
        String escaped = escapeQuotes(key);
        String query = "SELECT * FROM person WHERE employee_id LIKE \"%" + escaped + "%\" OR name LIKE \"%" + escaped + "%\";";

        debugLog(query);

        Cursor c = DBHelper.getInstance(context).getAll(query);

        if (c.getCount() != 0) {
            c.moveToFirst();
            Person person = new Person(
                    c.getLong(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("name")),
                    c.getString(c.getColumnIndex("employee_id")),
                    c.getString(c.getColumnIndex("designation")),
                    c.getBlob(c.getColumnIndex("image"))
            );
            c.close();
            return person;
        }
        c.close();

        debugLog("No Result");
        return null;
    }


    /**
     * Copies all five fields, including id, so the stored row keeps the caller's id. Returns -1
     * for a null Person, otherwise whatever DBHelper.insert returns.
     */
    private long insertPerson(Person p) {
        if (p != null) {
            ContentValues values = new ContentValues();
            values.put("id", p.id);
            values.put("name", p.name);
            values.put("employee_id", p.employee_id);
            values.put("designation", p.designation);
            values.put("image", p.image);
            return DBHelper.getInstance(context).insert("person", values);
        }

        return -1;
    }


    /**
     * Builds one ContentValues per Person and hands the whole batch to DBHelper in a single call.
     * An empty list returns -1 without touching the database, while a null list or a null element
     * throws NullPointerException.
     */
    private long insertPersonList(List<Person> list) {

        List<ContentValues> valuesList = new ArrayList<>();

        if (list.size() != 0) {
            for (Person p : list) {
                ContentValues values = new ContentValues();
                values.put("id", p.id);
                values.put("name", p.name);
                values.put("employee_id", p.employee_id);
                values.put("designation", p.designation);
                values.put("image", p.image);
                valuesList.add(values);
            }

            return DBHelper.getInstance(context).insert("person", valuesList);
        }

        return -1;
    }

    private int deletePerson(long id) {
        // Matches rows on the id column and returns DBHelper's int result, which onPostExecute
        // reports as the deleted count.
        return DBHelper.getInstance(context).delete("person", "id", id);
    }

    /**
     * Writes all five columns to the row matched by p.id; a null Person returns 0, which
     * onPostExecute reports as "0 Person Updated".
     */
    public int updatePerson(Person p) {
        if (p != null) {
            ContentValues values = new ContentValues();
            values.put("id", p.id);
            values.put("name", p.name);
            values.put("employee_id", p.employee_id);
            values.put("designation", p.designation);
            values.put("image", p.image);
            return DBHelper.getInstance(context).update("person", values, "id", p.id);
        }

        return 0;
    }

    // Doubles double quotes so the value stays inside its quoted SQL literal
    private static String escapeQuotes(String s) {
        // For example, a"b becomes a""b, which SQL reads back as a"b; null passes through
        // unchanged.
        return s == null ? null : s.replace("\"", "\"\"");
    }

    /**
     * Static so that the static query methods can log too; the tag is always the package name.
     */
    private static void debugLog(String s) {
        LogUtil.debugLog("com.pelvania.inovacemini", s);
    }
}
