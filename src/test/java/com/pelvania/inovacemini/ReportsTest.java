/*
 * Exercises the report screens of HomeActivity and PersonReportActivity under Robolectric. These
 * are the person report with its date range and bar chart, the monthly detail grid with its names
 * column, the daily report with its pie chart, the log list, and both .xls exports. Alice (id 1)
 * and Bob (id 2) are inserted before every test, and reports or logs are written straight into
 * their tables, so each assertion compares rows built from these few records. Dates are set
 * through DatePickerDialogs opened by pickDate, and exports are read back from Downloads with
 * Apache POI after the viewer intent is checked. The tall h1200dp screen lets each list lay out
 * several rows as children, which the getChildAt checks need.
 */
package com.pelvania.inovacemini;

import static com.pelvania.inovacemini.TestSupport.idleUntil;
import static com.pelvania.inovacemini.TestSupport.insert;
import static com.pelvania.inovacemini.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.pelvania.inovacemini.activity.HomeActivity;
import com.pelvania.inovacemini.activity.person.PersonReportActivity;
import com.pelvania.inovacemini.adapters.monthly_report.PersonNameContainerAdapter;
import com.pelvania.inovacemini.common.utils.SharedPrefManager;
import com.pelvania.inovacemini.common.utils.TimeUtils;
import com.pelvania.inovacemini.database.DBHelper;
import com.pelvania.inovacemini.fragments.chart.BarChartFragment;
import com.pelvania.inovacemini.fragments.chart.PieChartFragment;
import com.pelvania.inovacemini.model.Person;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/** The person, detail and daily reports, their .xls exports and the log list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ReportsTest {

    /**
     * One hour in milliseconds, used to build the hour_in_milis values of seeded reports.
     */
    private static final long HOUR = 3600000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Taken once per test instance and only changed through clones, as in monthDay.
     */
    private final Calendar today = Calendar.getInstance();
    private File downloads;

    @Before
    public void setUp() {
        SharedPrefManager.initialize(context);
        // Marks external storage as mounted so the Downloads folder can be used by the exports.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Roots external storage at the parent of Downloads, and then clears FileProvider's static
        // path cache, so that exported files map to this test's directories and not to ones cached
        // by an earlier test.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Intents and the selected person id are later compared against these ids, 1 and 2.
        insert("person", "id", 1, "name", "Alice", "employee_id", "E1", "designation", "Staff");
        insert("person", "id", 2, "name", "Bob", "employee_id", "E2", "designation", "Staff");
    }

    @After
    public void tearDown() {
        // Closes the database kept open through the DBHelper singleton before the next test.
        DBHelper.getInstance(context).closeDbOpenHelper();
    }

    @Test
    public void personReportShowsEveryDayOfTheRangeAndRefusesFromAfterTo() {
        // Two reported days with a gap between them; the missing middle day must still appear as a
        // row.
        addReport("2024-01-10", 1, "09:00:00", "17:00:00", "ON TIME", 8 * HOUR);
        addReport("2024-01-12", 1, "09:30:00", "13:30:00", "LATE", 4 * HOUR);
        SharedPrefManager.setSelectedPersonId(1);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Advances the main looper by one second so work posted with a delay during startup runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View chart = home.findViewById(R.id.person_report_bar_chart_fragment_container);
        idleUntil(() -> chart.getVisibility() == View.VISIBLE);

        // pickDate months are zero-based, so 0 is January. This to-date is refused with a toast,
        // and the field keeps today's date.
        pickDate(home.findViewById(R.id.person_to_date_txt_vw), 2024, 0, 12);
        assertEquals("Invalid Date", ShadowToast.getTextOfLatestToast());
        assertEquals(TimeUtils.getDateStringFromCal(today), text(home, R.id.person_to_date_txt_vw));

        pickDate(home.findViewById(R.id.person_from_date_txt_vw), 2024, 0, 10);
        RecyclerView rows = home.findViewById(R.id.person_report_recyclerview);
        // The refused to-date was undone, so this range runs to today.
        long days = ChronoUnit.DAYS.between(LocalDate.of(2024, 1, 10), LocalDate.now()) + 1;
        // The range is inclusive, hence the added one: a range that starts and ends on the same
        // day gives 0 + 1 = 1 row.
        idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == days);
        assertEquals(days, rows.getAdapter().getItemCount());
        pickDate(home.findViewById(R.id.person_to_date_txt_vw), 2024, 0, 12);
        // With the to-date now accepted the range covers three days, one row each.
        idleUntil(() -> rows.getChildCount() == 3);
        assertRow(rows.getChildAt(0), R.id.report_date, "2024-01-10", R.id.report_hour, "8 H 0 min",
                R.id.report_entry_time, "09:00:00", R.id.report_exit_time, "17:00:00");
        // The day with no report still gets a row, with "---" as its entry.
        assertRow(rows.getChildAt(1), R.id.report_date, "2024-01-11", R.id.report_entry_time, "---");
        assertRow(rows.getChildAt(2), R.id.report_date, "2024-01-12", R.id.report_entry_time, "09:30:00");
        // The chart's data is read from its field by reflection.
        BarDataSet bars = ((BarData) ReflectionHelpers.getField(home.findViewById(R.id.bar_chart), "data")).getDataSets().get(0);
        // Each bar stacks two values that sum to 9: the day's hours and the rest up to 9, giving 8
        // + 1, 0 + 9 and 4 + 5.
        assertArrayEquals(new float[]{8, 1}, bars.getEntryForIndex(0).getYVals(), 0.01f);
        assertArrayEquals(new float[]{0, 9}, bars.getEntryForIndex(1).getYVals(), 0.01f);
        assertArrayEquals(new float[]{4, 5}, bars.getEntryForIndex(2).getYVals(), 0.01f);
    }

    @Test
    public void detailReportShowsNamesBesideTheMonthAndANameOpensItsReport() {
        // The first day of the current month, which is where the detail report's range starts.
        String first = monthDay(1);
        addReport(first, 1, "09:00:00", "17:00:00", "ON TIME", 8 * HOUR);
        HomeActivity home = openDetailReport();

        assertEquals(first, text(home, R.id.detail_from_date_txt_vw));
        // The to-date is the month's last day from getActualMaximum, for example 30 or 31.
        assertEquals(monthDay(today.getActualMaximum(Calendar.DAY_OF_MONTH)), text(home, R.id.detail_to_date_txt_vw));
        RecyclerView names = home.findViewById(R.id.mothly_report_names_recyclerview);
        assertEquals("Alice", text(names.getChildAt(0), R.id.layout_name_person_name_txt_vw));
        assertEquals("Bob", text(names.getChildAt(1), R.id.layout_name_person_name_txt_vw));
        // Each day's row of the times grid holds a nested list with one entry per person, in the
        // order of the names column.
        View firstDay = ((RecyclerView) home.findViewById(R.id.monthly_report_times_r_view)).getChildAt(0);
        assertEquals(first, text(firstDay, R.id.monthly_report_date));
        RecyclerView times = firstDay.findViewById(R.id.monthly_report_datewise_times_recyclerview);
        assertRow(times.getChildAt(0), R.id.layout_report_time_entry_time, "09:00:00",
                R.id.layout_report_time_exit_time, "17:00:00", R.id.layout_report_time_total_time, "8 H 0 min");
        // Bob has no report on that day, so his entry shows "---".
        assertRow(times.getChildAt(1), R.id.layout_report_time_entry_time, "---");

        // Child 1 of the names column is Bob.
        names.getChildAt(1).performClick();
        assertOpensReportOfBob(home);
    }

    @Test
    public void eachRowOfTheNameContainerListsThePersonsInItsOwnList() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A bare Activity hosts the adapter on its own, without any report screen.
        RecyclerView rows = new RecyclerView(activity);
        rows.setLayoutManager(new LinearLayoutManager(activity));
        // The second argument is null and the row count is 2; the key list and the map under "1"
        // supply the one person each row's nested list shows.
        rows.setAdapter(new PersonNameContainerAdapter(activity, null, new LinearLayoutManager(activity), 2,
                Collections.singletonList("1"), new HashMap<>(Collections.singletonMap("1", new Person(1, "Alice", "E1", "Staff")))));
        activity.setContentView(rows);
        // Idles the main looper so the RecyclerView lays out its rows.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, rows.getChildCount());
        // Each of the two container rows holds its own names list, and both show Alice.
        for (int i = 0; i < 2; i++) {
            RecyclerView names = rows.getChildAt(i).findViewById(R.id.mothly_report_names_recyclerview);
            assertEquals("Alice", text(names.getChildAt(0), R.id.layout_name_person_name_txt_vw));
        }
    }

    @Test
    public void personReportExportWritesTheDaysToAnXlsAndOpensIt() throws Exception {
        String date = TimeUtils.getDateStringFromCal(today);
        // 8 hours plus 30 minutes of 60000 ms each makes 30600000 ms, written below as "8 H 30 min
        // ".
        addReport(date, 1, "09:00:00", "17:30:00", "ON TIME", 8 * HOUR + 30 * 60000);
        SharedPrefManager.setSelectedPersonId(1);
        PersonReportActivity activity = Robolectric.buildActivity(PersonReportActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView rows = activity.findViewById(R.id.person_report_recyclerview);
        idleUntil(() -> rows.getAdapter() != null);

        // Starts the export from the options menu.
        shadowOf(activity).clickMenuItem(R.id.person_report_menu_export);
        HSSFSheet sheet = openedSheet(activity, "INOVACE_PERSON_REPORT_");
        // Row 0 is the header and day d of the month sits at row d, so today's row index equals
        // the day of the month and is the last row.
        int days = today.get(Calendar.DAY_OF_MONTH);
        assertEquals(days, sheet.getLastRowNum());
        assertCells(sheet, 0, "DATE", "ENTRY TIME", "EXIT TIME", "HOURS", "STATUS");
        // Hours cells end with a space after "min".
        assertCells(sheet, days, date, "09:00:00", "17:30:00", "8 H 30 min ", "ON TIME");
        for (int row = 1; row < days; row++) {
            // Days without a report are written with dashes, zero hours and ABSENT.
            assertCells(sheet, row, monthDay(row), "---", "---", "0 H 0 min ", "ABSENT");
        }
    }

    @Test
    public void detailReportExportFromHomeMenuWritesTheGridToAnXls() throws Exception {
        String first = monthDay(1);
        addReport(first, 1, "09:00:00", "17:00:00", "ON TIME", 8 * HOUR);
        HomeActivity home = openDetailReport();

        shadowOf(home).clickMenuItem(R.id.home_menu_export);
        HSSFSheet sheet = openedSheet(home, "INOVACE_DETAIL_REPORT_");
        // Row 0 holds the two person columns and then the dates; row 1 holds the three
        // sub-headings under each date.
        assertCells(sheet, 0, "Employee ID", "Name", first);
        assertCells(sheet, 1, null, null, "ENTRY TIME", "EXIT TIME", "HOURS");
        assertCells(sheet, 2, null, "Alice", "09:00:00", "17:00:00", "8 H 0 min ");
        assertCells(sheet, 3, null, "Bob", "---", "---", "0 H 0 min ");
        // The first cell of Alice's row holds the number 1, not text.
        assertEquals(1.0, sheet.getRow(2).getCell(0).getNumericCellValue(), 0);
        int lastDay = today.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Each day takes three columns after the two person columns, so day d starts at column 3d
        // - 1: day 1 at 2, and the last day of a 31-day month at 92.
        assertEquals(monthDay(lastDay), sheet.getRow(0).getCell(3 * lastDay - 1).getStringCellValue());
    }

    @Test
    public void dailyReportListsEveryPersonForThePickedDayAndARowOpensItsReport() {
        // Only a past day has a report, so the day first shown lists both persons before that day
        // is picked.
        addReport("2024-01-10", 1, "09:00:00", "17:00:00", "ON TIME", 8 * HOUR);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.home_menu_daily_report);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = home.findViewById(R.id.daily_report_recyclerview);
        // Both persons are listed even when the shown day has no reports.
        idleUntil(() -> rows.getChildCount() == 2);
        assertEquals(View.VISIBLE, home.findViewById(R.id.title_daily_status).getVisibility());

        // The floating button opens the date picker; month 0 is January.
        pickDate(home.findViewById(R.id.select_date_fab), 2024, 0, 10);
        idleUntil(() -> "09:00:00".equals(text(rows.getChildAt(0), R.id.daily_report_entry_time)));
        assertEquals("Date: 2024-01-10", text(home, R.id.daily_report_date_txt_vw));
        assertRow(rows.getChildAt(0), R.id.daily_report_person_name, "Alice", R.id.daily_report_total_time, "8 H 0 min",
                R.id.daily_report_exit_time, "17:00:00");
        assertRow(rows.getChildAt(1), R.id.daily_report_person_name, "Bob", R.id.daily_report_entry_time, "---");
        PieDataSet pie = ((PieData) ReflectionHelpers.getField(home.findViewById(R.id.pie_chart), "data")).getDataSet();
        // Three slices of 1 each: Alice is present and on time, and Bob is absent.
        assertEquals(3, pie.getEntryCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(new String[]{"Present", "Absent", "On Time"}[i], pie.getEntryForIndex(i).getLabel());
            assertEquals(1f, pie.getEntryForIndex(i).getValue(), 0);
        }

        // Row 1 is Bob.
        rows.getChildAt(1).performClick();
        assertOpensReportOfBob(home);
    }

    @Test
    public void reportChartsGoWithTheirScreensAndDailyListsEachPersonOnceAfterBack() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Starts from the detail screen, so the test covers leaving it for the daily report and
        // then the logs.
        home.findViewById(R.id.bottom_nav_detail).performClick();
        shadowOf(home).clickMenuItem(R.id.home_menu_daily_report);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView first = home.findViewById(R.id.daily_report_recyclerview);
        idleUntil(() -> first.getAdapter() != null);
        shadowOf(home).clickMenuItem(R.id.home_menu_logs);
        shadowOf(Looper.getMainLooper()).idle();
        // Back from the logs returns to the daily report, which must list the two persons once
        // each.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = home.findViewById(R.id.daily_report_recyclerview);
        idleUntil(() -> rows.getAdapter() != null);
        assertEquals(2, rows.getAdapter().getItemCount());

        // The next back leaves the report screens, and no bar or pie chart fragment may stay in
        // the fragment manager.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment left : home.getSupportFragmentManager().getFragments()) {
            assertFalse(left.toString(), left instanceof BarChartFragment || left instanceof PieChartFragment);
        }
    }

    @Test
    public void logListShowsTheLogsOfTheDayAndOfAPickedDay() {
        String date = TimeUtils.getDateStringFromCal(today);
        // One log today for Alice and one on a past day for Bob.
        insert("log", "logged_date", date, "logged_time", "08:55:00", "person_id", 1);
        insert("log", "logged_date", "2024-01-10", "logged_time", "10:00:00", "person_id", 2);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.home_menu_logs);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = home.findViewById(R.id.log_list_recyclerview);
        idleUntil(() -> rows.getChildCount() == 1);
        // onCreate and onResume both read the day; let both land before picking another.
        idleUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        // Opening the logs announces the shown day in a toast.
        assertEquals("Logs: " + date, ShadowToast.getTextOfLatestToast());
        assertRow(rows.getChildAt(0), R.id.log_name, "Alice", R.id.log_date, date, R.id.log_time, "08:55:00");

        pickDate(home.findViewById(R.id.search_log_fab), 2024, 0, 10);
        // Waits for the first row to show the picked date, then checks that it is Bob's and the
        // only row.
        idleUntil(() -> "2024-01-10".equals(text(rows.getChildAt(0), R.id.log_date)));
        assertEquals("Logs: 2024-01-10", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows.getChildCount());
        assertRow(rows.getChildAt(0), R.id.log_name, "Bob", R.id.log_time, "10:00:00");
    }

    /**
     * Opens the detail screen from the bottom bar and waits until the grid has a day and the names
     * column shows both persons.
     */
    private HomeActivity openDetailReport() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.bottom_nav_detail).performClick();
        idleUntil(() -> home.findViewById(R.id.monthly_report_times_r_view) != null
                && ((RecyclerView) home.findViewById(R.id.monthly_report_times_r_view)).getChildCount() > 0
                && ((RecyclerView) home.findViewById(R.id.mothly_report_names_recyclerview)).getChildCount() == 2);
        return home;
    }

    /**
     * Checks that the last started activity is PersonReportActivity for Bob, with his id both in
     * the PersonId extra and as SharedPrefManager's selected id.
     */
    private static void assertOpensReportOfBob(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PersonReportActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("PersonId", -1));
        assertEquals(2, SharedPrefManager.getSelectedPersonId());
    }

    /** Reads back the one .xls the export wrote to Downloads, after checking the viewer intent opens it. */
    private HSSFSheet openedSheet(Activity activity, String prefix) throws Exception {
        // Exactly one file with that prefix and the .xls suffix must be present; a missing or
        // extra export fails here.
        File[] files = downloads.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".xls"));
        assertEquals(1, files.length);
        // The viewer intent must point at that same file, matched by its last path segment.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.ms-excel", view.getType());
        assertEquals(files[0].getName(), view.getData().getLastPathSegment());
        // HSSFWorkbook reads the whole stream while it is built, so the sheet stays usable after
        // the stream is closed.
        try (FileInputStream in = new FileInputStream(files[0])) {
            return new HSSFWorkbook(in).getSheetAt(0);
        }
    }

    private static void assertCells(HSSFSheet sheet, int row, String... values) {
        for (int i = 0; i < values.length; i++) {
            // A null value skips that cell, as for cells left unchecked or not holding text.
            if (values[i] != null) {
                assertEquals(values[i], sheet.getRow(row).getCell(i).getStringCellValue());
            }
        }
    }

    private static void assertRow(View row, Object... idsAndTexts) {
        // Arguments come as id and expected text pairs, so their count must be even and each id an
        // Integer.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            assertEquals(idsAndTexts[i + 1], text(row, (Integer) idsAndTexts[i]));
        }
    }

    private static void pickDate(View opener, int year, int month, int day) {
        opener.performClick();
        // The click must show a DatePickerDialog, or the cast fails.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        // Confirms with the positive button, then idles the main looper so the handlers of the
        // pick run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String monthDay(int day) {
        // Works on a clone so today stays unchanged for later calls.
        Calendar cal = (Calendar) today.clone();
        cal.set(Calendar.DAY_OF_MONTH, day);
        return TimeUtils.getDateStringFromCal(cal);
    }

    private void addReport(String date, long personId, String entry, String exit, String status, long millis) {
        // The status is stored as given, for example ON TIME or LATE, together with the hours in
        // milliseconds.
        insert("report", "report_date", date, "person_id", personId, "entry_time", entry, "exit_time", exit,
                "status", status, "hour_in_milis", millis);
    }
}
