/*
 * Feeds lists of Log rows to ReportManager.process and reads back what ReportDBHelper stores. The
 * checks cover each person's first log of a day as the entry and the last as the exit, with hours
 * and status. The database file is deleted before and after each test, so reports from other tests
 * never mix in. Results are compared as sorted text lines, which makes each check independent of
 * the order the reports are stored in.
 */
package com.pelvania.inovacemini;

import static com.pelvania.inovacemini.TestSupport.insert;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pelvania.inovacemini.common.utils.SharedPrefManager;
import com.pelvania.inovacemini.database.DBHelper;
import com.pelvania.inovacemini.database.ReportDBHelper;
import com.pelvania.inovacemini.model.Log;
import com.pelvania.inovacemini.model.Report;
import com.pelvania.inovacemini.report.ReportManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ReportManagerTest {
    private Context context;

    /**
     * Runs both before and after each test; the helper is closed first, so the file is not held
     * open when deleteDatabase removes it.
     */
    @Before
    @After
    public void freshDatabase() {
        context = RuntimeEnvironment.getApplication();
        SharedPrefManager.initialize(context);
        DBHelper.getInstance(context).closeDbOpenHelper();
        context.deleteDatabase("db_tipsoi_mini");
    }

    @Test
    public void firstLogOfADayIsTheEntryAndTheLastTheExit() {
        addPerson(1);

        // On the first day the middle log at 12:00:00 is ignored; 08:55:00 to 17:25:30 is 8 h 30
        // min 30 s, which is 30630 s or 30630000 ms.
        List<String> reports = process(
                new Log(1, "2024-03-01", "08:55:00", 1),
                new Log(2, "2024-03-01", "12:00:00", 1),
                new Log(3, "2024-03-01", "17:25:30", 1),
                new Log(4, "2024-03-02", "10:00:00", 1));

        // A day with a single log has "---" as its exit and 0 ms, and describe's "-" separator
        // runs into it to give "10:00:00----". That 10:00:00 entry is LATE, while 08:55:00 is ON
        // TIME.
        assertEquals(Arrays.asList(
                "2024-03-01 1 08:55:00-17:25:30 30630000 ON TIME",
                "2024-03-02 1 10:00:00---- 0 LATE"), reports);
    }

    @Test
    public void logsOfPersonZeroOrOfUnknownPersonsGiveNoReport() {
        // A stored person 0 still gets no report: id 0 marks a log without a person.
        addPerson(0);
        // Only persons 0 and 1 are stored; person 99 has no row.
        addPerson(1);

        List<String> reports = process(
                new Log(1, "2024-03-01", "08:30:00", 99),
                new Log(2, "2024-03-01", "08:40:00", 0),
                new Log(3, "2024-03-01", "09:00:00", 1),
                new Log(4, "2024-03-02", "08:00:00", 99),
                new Log(5, "2024-03-02", "08:10:00", 0));

        // The second day has logs only of persons 99 and 0, so it gets no report at all.
        assertEquals(Arrays.asList("2024-03-01 1 09:00:00---- 0 ON TIME"), reports);
    }

    private void addPerson(long id) {
        insert("person", "id", id, "name", "P" + id, "employee_id", id, "designation", "Clerk");
    }

    /** Runs ReportManager.process on the logs and returns the stored reports as sorted lines. */
    private List<String> process(Log... logs) {
        ReportManager.process(context, Arrays.asList(logs));
        // Waits for at least one stored report, so every test that uses this must expect one.
        TestSupport.idleUntil(() -> !ReportDBHelper.getAllReportList(context).isEmpty());
        return ReportDBHelper.getAllReportList(context).stream().map(ReportManagerTest::describe)
                .sorted().collect(Collectors.toList());
    }

    private static String describe(Report r) {
        // Joins the fields with spaces and the entry and exit with a hyphen.
        return r.date + " " + r.person_id + " " + r.entry_time + "-" + r.exit_time + " " + r.hours_in_milis + " " + r.status;
    }
}
