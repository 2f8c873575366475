/*
 * Tests the four AsyncTask database helpers and the shared DBHelper under Robolectric. Each
 * operation goes through run, which executes a fresh helper with a command string and its
 * arguments and idles until it finishes. The helper's listener is a proxy that stores the first
 * argument of any callback in received, and tests read results there. The cases cover replacing a
 * row by key, inclusive date ranges, deleting by key, update counts, an all-or-nothing bulk insert
 * and reading an empty fingerprint slot.
 */
package com.pelvania.inovacemini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.pelvania.inovacemini.database.DBHelper;
import com.pelvania.inovacemini.database.FingerprintDBHelper;
import com.pelvania.inovacemini.database.LogDBHelper;
import com.pelvania.inovacemini.database.PersonDBHelper;
import com.pelvania.inovacemini.database.ReportDBHelper;
import com.pelvania.inovacemini.database.interfaces.FingerprintListener;
import com.pelvania.inovacemini.database.interfaces.LogListener;
import com.pelvania.inovacemini.database.interfaces.PersonListener;
import com.pelvania.inovacemini.database.interfaces.ReportListener;
import com.pelvania.inovacemini.model.Fingerprint;
import com.pelvania.inovacemini.model.Log;
import com.pelvania.inovacemini.model.Person;
import com.pelvania.inovacemini.model.Report;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private Context context;
    /** The first argument of the last listener call. */
    private Object received;

    /**
     * Runs both before and after each test, so every test starts without db_tipsoi_mini and leaves
     * none behind. The helper is closed before the file is deleted.
     */
    @Before
    @After
    public void freshDatabase() {
        context = RuntimeEnvironment.getApplication();
        DBHelper.getInstance(context).closeDbOpenHelper();
        context.deleteDatabase("db_tipsoi_mini");
    }

    @Test
    public void insertWithAnExistingKeyReplacesTheRow() {
        // Person 1 is inserted twice and the second insert wins. The two reports share date,
        // person and entry time, so the row with exit 17:00:00 replaces the one with "---".
        run(persons(), "insert", new Person(1, "Ann", "1", "Clerk"));
        run(persons(), "insert", new Person(1, "Anna", "1", "Manager"));
        run(reports(), "insert", new Report("2024-03-01", 1, "09:00:00", "---", "ON TIME", 0));
        // 28,800,000 ms is 8 hours, from 09:00 to 17:00.
        run(reports(), "insert", new Report("2024-03-01", 1, "09:00:00", "17:00:00", "ON TIME", 28_800_000));

        List<Person> persons = PersonDBHelper.getAllPersonsList(context);
        assertEquals(1, persons.size());
        assertEquals("Anna Manager", persons.get(0).name + " " + persons.get(0).designation);
        assertEquals(Arrays.asList("2024-03-01 1 09:00:00-17:00:00"), describe(ReportDBHelper.getAllReportList(context)));
    }

    @Test
    public void dateRangeIncludesBothEnds() {
        // 2024-02-29 and 2024-03-04 lie just outside the range, so only the three dates inside
        // match, both ends included.
        run(reports(), "insert_list", Arrays.asList(report("2024-02-29", 1), report("2024-03-01", 1),
                report("2024-03-02", 1), report("2024-03-03", 1), report("2024-03-04", 1)));

        // Takes a start and an end date; the resulting list arrives through the listener in
        // received.
        run(reports(), "read_by_date", "2024-03-01", "2024-03-03");

        assertEquals(Arrays.asList("2024-03-01 1 09:00:00-17:00:00", "2024-03-02 1 09:00:00-17:00:00",
                "2024-03-03 1 09:00:00-17:00:00"), describe((List<Report>) received));
    }

    @Test
    public void reportsByPersonAndRangeLeaveOutOtherPersonsAndDays() {
        run(reports(), "insert_list", Arrays.asList(report("2024-03-01", 1), report("2024-03-02", 1),
                report("2024-03-02", 2), report("2024-03-03", 1), report("2024-03-03", 2), report("2024-03-04", 1)));

        // The person id is passed as a long. Only person 1's rows on 03-02 and 03-03 remain,
        // leaving out person 2 on those days and person 1 on 03-01 and 03-04.
        run(reports(), "read_by_person_id_date", 1L, "2024-03-02", "2024-03-03");

        assertEquals(Arrays.asList("2024-03-02 1 09:00:00-17:00:00", "2024-03-03 1 09:00:00-17:00:00"),
                describe((List<Report>) received));
    }

    @Test
    public void deleteByKeyRemovesOnlyThatRow() {
        run(persons(), "insert_list", Arrays.asList(new Person(1, "Ann", "1", "Clerk"), new Person(2, "Bob", "2", "Clerk")));
        run(fingerprints(), "insert_list", Arrays.asList(new Fingerprint(3, 1), new Fingerprint(4, 2)));
        run(reports(), "insert_list", Arrays.asList(report("2024-03-01", 1), report("2024-03-01", 2), report("2024-03-02", 1)));

        // Each helper deletes by its own key: a long person id, an int slot, and a whole Report
        // matched on date and person.
        run(persons(), "delete", 1L);
        run(fingerprints(), "delete", 3);
        run(reports(), "delete", report("2024-03-01", 1));

        assertEquals(Arrays.asList(2L), PersonDBHelper.getAllPersonsList(context).stream()
                .map(p -> p.id).collect(Collectors.toList()));
        assertEquals(Arrays.asList(4), FingerprintDBHelper.getAllFingerprintList(context).stream()
                .map(f -> f.slot).collect(Collectors.toList()));
        assertEquals(Arrays.asList("2024-03-01 2 09:00:00-17:00:00", "2024-03-02 1 09:00:00-17:00:00"),
                describe(ReportDBHelper.getAllReportList(context)));
    }

    @Test
    public void updatesReturnTheRowsTheyChanged() {
        run(persons(), "insert", new Person(1, "Ann", "1", "Clerk"));
        run(reports(), "insert", report("2024-03-01", 1));
        ContentValues values = new ContentValues();
        values.put("designation", "Manager");

        // Returns the number of rows changed; employee_id "1" matches the single person.
        assertEquals(1, DBHelper.getInstance(context).update("person", values, "employee_id", "1"));
        // 32,400,000 ms is 9 hours, from 09:00 to 18:00; the update's message carries the count of
        // changed rows.
        run(reports(), "update", new Report("2024-03-01", 1, "09:00:00", "18:00:00", "ON TIME", 32_400_000));
        assertEquals("1 Report Updated", received);
    }

    @Test
    public void aBulkInsertWithAFailingRowStoresNoneOfIt() {
        // The middle report has a null status, so its insert fails and the two valid rows are not
        // kept either.
        run(reports(), "insert_list", Arrays.asList(report("2024-03-01", 1),
                new Report("2024-03-02", 1, "09:00:00", "17:00:00", null, 0), report("2024-03-03", 1)));

        assertEquals(Arrays.asList(), describe(ReportDBHelper.getAllReportList(context)));
    }

    @Test
    public void aLogFromTheListIsDeletedByItsOwnId() {
        // Both logs are given id 0, and the ids read back are the ones the delete uses, so the
        // database assigns its own.
        run(logs(), "insert_list", Arrays.asList(new Log(0, "2024-03-01", "09:00:00", 1), new Log(0, "2024-03-01", "17:00:00", 1)));
        run(logs(), "read_as_list");
        Log evening = ((List<Log>) received).stream().filter(l -> l.logged_time.equals("17:00:00")).findFirst().get();

        run(logs(), "delete", evening.id);

        assertEquals(Arrays.asList("09:00:00"), LogDBHelper.getAllLogList(context).stream()
                .map(l -> l.logged_time).collect(Collectors.toList()));
    }

    @Test
    public void aSlotWithoutARowGivesNoFingerprint() {
        // Slot 7 has no row in the fresh database, so the lookup returns null instead of throwing.
        assertNull(FingerprintDBHelper.getFingerprintBySlotId(context, 7));
    }

    private static Report report(String date, long personId) {
        // Every report made here runs from 09:00:00 to 17:00:00, ON TIME, with 28,800,000 ms,
        // which is 8 hours.
        return new Report(date, personId, "09:00:00", "17:00:00", "ON TIME", 28_800_000);
    }

    /** Reports as sorted "date person entry-exit" lines. */
    private static List<String> describe(List<Report> reports) {
        // Sorting makes the comparison ignore the order rows come back in. Example: person 1 on
        // 2024-03-02 becomes "2024-03-02 1 09:00:00-17:00:00".
        return reports.stream().map(r -> r.date + " " + r.person_id + " " + r.entry_time + "-" + r.exit_time)
                .sorted().collect(Collectors.toList());
    }

    /**
     * A new helper on every call, since an AsyncTask can be executed only once.
     */
    private PersonDBHelper persons() {
        return new PersonDBHelper(context, recorder(PersonListener.class));
    }

    private ReportDBHelper reports() {
        return new ReportDBHelper(context, recorder(ReportListener.class));
    }

    private LogDBHelper logs() {
        return new LogDBHelper(context, recorder(LogListener.class));
    }

    private FingerprintDBHelper fingerprints() {
        return new FingerprintDBHelper(context, recorder(FingerprintListener.class));
    }

    /** A listener that keeps the first argument of whichever callback it gets. */
    private <T> T recorder(Class<T> type) {
        // The proxy answers every interface method and returns null, which fits because every
        // listener method here returns void. A call without arguments stores null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    received = args == null ? null : args[0];
                    return null;
                }));
    }

    /** Runs one operation as the app does and waits until its result reached the listener. */
    private void run(AsyncTask task, Object... args) {
        // Cleared first, so a test never reads a result left over from an earlier operation.
        received = null;
        task.execute(args);
        // AsyncTask sets FINISHED only after onPostExecute has run on the main looper, so the
        // listener has already filled received when this wait ends.
        TestSupport.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // Fails the test if the wait ended without the task finishing.
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }
}
