/*
 * Builds a one-day attendance view: a list with one row per known person and a pie chart of
 * present, absent, on-time and late counts. The person list is read first, in onViewCreated.
 * onPersonListReceived records the person ids, installs a new PieChartFragment and asks
 * ReportDBHelper for that day's reports, which come back to setData. setData matches reports to
 * person ids and creates absent rows for persons with no report, then fills both the adapter and
 * the chart through processPieEntries. Picking a date updates the shared calendar field, replaces
 * the chart and queries that day again.
 */
package com.pelvania.inovacemini.fragments.report;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.data.PieEntry;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.activity.person.PersonReportActivity;
import com.pelvania.inovacemini.adapters.DailyReportAdapter;
import com.pelvania.inovacemini.adapters.ItemClickListener;
import com.pelvania.inovacemini.common.utils.AppUtil;
import com.pelvania.inovacemini.common.utils.LogUtil;
import com.pelvania.inovacemini.common.utils.SharedPrefManager;
import com.pelvania.inovacemini.common.utils.TimeUtils;
import com.pelvania.inovacemini.common.utils.ToastUtil;
import com.pelvania.inovacemini.database.PersonDBHelper;
import com.pelvania.inovacemini.database.ReportDBHelper;
import com.pelvania.inovacemini.database.interfaces.PersonListener;
import com.pelvania.inovacemini.database.interfaces.ReportListener;
import com.pelvania.inovacemini.fragments.chart.PieChartFragment;
import com.pelvania.inovacemini.model.Person;
import com.pelvania.inovacemini.model.Report;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Listens for person reads, report reads and row clicks, all delivered to this fragment.
 */
public class DailyReportFragment extends Fragment implements PersonListener, ReportListener, ItemClickListener
{
    private RecyclerView reportRecyclerview;
    private LinearLayoutManager linearLayoutManager;

    private PieChartFragment pieChartFragment;
    private FrameLayout frameLayout;

    private DailyReportAdapter dailyReportAdapter;

    private TextView dateTxtVw, title;
    private FloatingActionButton selectDateFab;

    /**
     * The selected day; it starts as now. Every query and label formats it with
     * TimeUtils.getDateStringFromCal.
     */
    private Calendar calendar;

    /**
     * Person ids as strings, in the order the person list returned them; this order sets the row
     * order in setData.
     */
    List<String> personIds = new ArrayList<>();
    List<Report> reports = new ArrayList<>();
    /**
     * Keyed by the same string form as personIds so lookups match; if two reports share a
     * person_id, the later one replaces the earlier.
     */
    HashMap<String, Report> personReportsHashMap;
    List<Person> personList = new ArrayList<>();
    List<Report> processedReports = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        AppUtil.setActivityContext(getActivity(), getContext());

        calendar = Calendar.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        return inflater.inflate(R.layout.fragment_daily_report, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        frameLayout = view.findViewById(R.id.daily_report_donut_chart_fragment_container);
        // Kept hidden until setData runs for the first time.
        frameLayout.setVisibility(View.GONE);

        title = view.findViewById(R.id.title_daily_status);

        dateTxtVw = view.findViewById(R.id.daily_report_date_txt_vw);
        dateTxtVw.setText("Date: " + TimeUtils.getDateStringFromCal(calendar));

        reportRecyclerview = view.findViewById(R.id.daily_report_recyclerview);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        reportRecyclerview.setLayoutManager(linearLayoutManager);

        //On Date Filter Listener
        selectDateFab = view.findViewById(R.id.select_date_fab);
        selectDateFab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setDate();
            }
        });

        // The person read starts the chain of calls; only its result triggers the first report
        // query.
        PersonDBHelper personDBHelper = new PersonDBHelper(getContext(), this);
        personDBHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "read_as_list");

    }

    /**
     * @description Initial Refresh before any action by the user
     */
    private void defaultRefresh()
    {
        // With no persons, no report query runs, so the chart container stays hidden until a date
        // is picked.
        if (personList.size() > 0)
        {
            ReportDBHelper reportDBHelper = new ReportDBHelper(getContext(), this);

            reportDBHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "read_by_single_date", TimeUtils.getDateStringFromCal(calendar));
        }
    }

    /**
     * @description After a user searches data by single date
     */
    private void search()
    {
        // A new chart instance is installed before the query so the new date's entries are not
        // added to the previous chart.
        setPieChartFragment();
        ReportDBHelper reportDBHelper = new ReportDBHelper(getContext(), this);
        reportDBHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "read_by_single_date", TimeUtils.getDateStringFromCal(calendar));
    }


    /**
     * replace removes any chart already in the container, and pieChartFragment always points at
     * the newest one, which processPieEntries fills.
     */
    private void setPieChartFragment()
    {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        pieChartFragment = new PieChartFragment();

        transaction.replace(R.id.daily_report_donut_chart_fragment_container, pieChartFragment);
        transaction.commit();
    }

    public void setData(List<Report> reportsArraylist)
    {
        this.reports = reportsArraylist;

        personReportsHashMap = new HashMap<>();
        processedReports = new ArrayList<>();

        // First point at which the chart container becomes visible.
        frameLayout.setVisibility(View.VISIBLE);

        for (Report report : reportsArraylist)
        {
            personReportsHashMap.put(String.valueOf(report.person_id), report);
            LogUtil.debugLog("INOVACE MINI", "ID: " + report.person_id);
        }

        /*
        Process the list and add all persons
         */
        for (String personId : personIds)
        {
            LogUtil.debugLog("INOVACE MINI", "ID: " + personId);
            // Rows follow personIds, not the reports: with persons 3, 5 and 7 and reports for 3
            // and 7, the rows are report 3, a generated absent row for 5, then report 7. Reports
            // whose person_id is not in personIds are dropped.
            if (personReportsHashMap.containsKey(personId))
            {
                processedReports.add(personReportsHashMap.get(personId));
            }
            else
            {
                // Reads the person from the database by id so the placeholder row carries that
                // person's id and the selected date, with status ABSENT and a zero last value.
                Person person = PersonDBHelper.getPersonById(getContext(), Long.parseLong(personId));
                Report report = new Report(TimeUtils.getDateStringFromCal(calendar), person.id, "---", "---", "ABSENT", 0L);
                processedReports.add(report);
            }
        }

        // The list is set before the chart so the rows still appear when processPieEntries only
        // shows its error toast.
        setupViewWithAdapter(processedReports);
        processPieEntries(processedReports);
    }

    /**
     * Present and absent split all rows; on time and late split only the present ones. For
     * example, with 5 rows of which 2 are absent and 1 of the 3 present is LATE, the counts are
     * Present 3, Absent 2, On Time 2 and Late 1.
     */
    private void processPieEntries(List<Report> reports)
    {
        int present_count = 0;
        int absent_count = 0;
        int on_time_count = 0;
        int late_count = 0;

        int[] pieColors = new int[4];
        int color_index = 0;

        List<PieEntry> entries = new ArrayList<>();

        String dataName = "";
        String dateStr = TimeUtils.getDateStringFromCal(calendar);

        // At 3700 or more reports, no chart data is set and only an error toast appears; the list
        // was already filled by setData.
        if (reports.size() < 3700)
        {
            for (Report report : reports)
            {
                LogUtil.debugLog("INOVACE MINI", "Status: " + report.status);
                if (report.entry_time == "---")
                {
                    absent_count++;
                    continue;
                }
                else
                {
                    present_count++;
                }

                // Absent rows were skipped by continue, so only present rows get here, and any
                // status other than LATE counts as on time.
                if (report.status.equals("LATE"))
                {
                    late_count++;
                }
                else
                {
                    on_time_count++;
                }

            }

            /*
            Assign the values for the pie chart
            ***************************************
            *************************************** */

            if (present_count != 0)
            {
                // Only non-zero counts become slices, and each color is written at the same index
                // as its entry. With no absent rows, Late's color sits at index 2 and index 3
                // stays 0.
                PieEntry presentEntry = new PieEntry(present_count, "Present");
                entries.add(presentEntry);
                pieColors[color_index] = Color.rgb(76, 175, 80);
                color_index++;
            }

            if (absent_count != 0)
            {
                PieEntry absentEntry = new PieEntry(absent_count, "Absent");
                entries.add(absentEntry);
                pieColors[color_index] = Color.rgb(244, 67, 54);
                color_index++;
            }

            if (on_time_count != 0)
            {
                PieEntry onTimeEntry = new PieEntry(on_time_count, "On Time");
                entries.add(onTimeEntry);
                pieColors[color_index] = Color.rgb(139, 195, 54);
                color_index++;
            }

            if (late_count != 0)
            {
                PieEntry lateEntry = new PieEntry(late_count, "Late");
                entries.add(lateEntry);
                pieColors[color_index] = Color.rgb(253, 216, 53);
                color_index++;
            }

            // The chart gets the full four-slot color array even when fewer entries were added.
            pieChartFragment.setData(entries, dataName, dateStr, pieColors);

        }
        else
        {
            ToastUtil.showErrorToast(getContext(), "\ud83d\ude01 Looks Like You Are Searching Data " +
                    "From Previous Decade \ud83d\ude01");
        }
    }

    /**
     * A new adapter is built for each result, and its row taps come back to onClick(int).
     */
    private void setupViewWithAdapter(List<Report> reportsList)
    {
        dailyReportAdapter = new DailyReportAdapter(getContext(), reportsList);
        dailyReportAdapter.itemClickListener = this;
        reportRecyclerview.setAdapter(dailyReportAdapter);
    }


    /**
     * Date picker dialog
     */

    private void setDate()
    {
        // This local calendar shadows the field, so the dialog always opens at today, not at the
        // date already selected.
        Calendar calendar = Calendar.getInstance();

        int date = calendar.get(Calendar.DATE);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                LogUtil.debugLog("INOVACE MINI", "Date: " + year + " " + monthOfYear + " " + dayOfMonth);

                // Writes the field through DailyReportFragment.this because of the shadowing
                // local. DatePicker months are zero-based, as Calendar expects, and the time of
                // day is left unchanged.
                DailyReportFragment.this.calendar.set(year, monthOfYear, dayOfMonth);
                dateTxtVw.setText("Date: " + TimeUtils.getDateStringFromCal(DailyReportFragment.this.calendar));
                search();
            }
        }, year, month, date);
        dialog.setTitle("Date");
        dialog.show();

    }

    /**
     * @description Listeners
     */
    @Override
    public void onPersonListReceived(List<Person> personList)
    {
        // The ids are cleared first because a recreated view reads the person list again.
        this.personList = personList;

        // Cleared first, because a recreated view reads the person list again.
        personIds.clear();
        for (Person person : personList)
        {
            personIds.add(String.valueOf(person.id));
        }

        if (personIds.size() > 0)
        {
            title.setVisibility(View.VISIBLE);
        }
        else
        {
            title.setVisibility(View.GONE);

        }

        // The chart must exist before defaultRefresh, because its result reaches
        // processPieEntries, which calls pieChartFragment.setData.
        setPieChartFragment();
        defaultRefresh();
    }

    @Override
    public void onReportListReceived(List<Report> reports)
    {
        setData(reports);
    }

    @Override
    public void onClick(int personId)
    {
        // Same hand-off as the person list: the id is saved in shared preferences and also sent as
        // the "PersonId" extra.
        Intent intent = new Intent(AppUtil.getContext(), PersonReportActivity.class);
        SharedPrefManager.setSelectedPersonId(personId);
        intent.putExtra("PersonId", personId);
        startActivity(intent);

    }


    /**
     * This and the remaining callbacks are required by the listener interfaces and do nothing
     * here.
     */
    @Override
    public void onPersonReceived(Person person)
    {

    }

    @Override
    public void onPersonCursorReceived(Cursor cursor)
    {

    }

    @Override
    public void onPersonInserted(String message)
    {

    }

    @Override
    public void onPersonUpdated(String message)
    {

    }

    @Override
    public void onPersonDeleted(String message)
    {

    }

    @Override
    public void onReportCursorReceived(Cursor cursor)
    {

    }

    @Override
    public void onReportInserted(String message)
    {

    }

    @Override
    public void onReportUpdated(String message)
    {

    }

    @Override
    public void onReportDeleted(String message)
    {

    }
}
