/*
 * Shows one person's attendance over a date range, both as a day-by-day list and as a stacked bar
 * chart of worked versus remaining hours. onCreate reads the person from SharedPrefManager and
 * places a BarChartFragment in the chart container. A delayed defaultRefresh, or a change in
 * either date picker, starts a ReportDBHelper read by person and range, whose rows return through
 * onReportListReceived to setData. setData fills each missing day with an ABSENT placeholder and
 * then feeds the same day list to the adapter, the chart and, later, the Excel export.
 */
package com.pelvania.inovacemini.fragments.report;

import android.app.DatePickerDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.adapters.PersonReportAdapter;
import com.pelvania.inovacemini.common.utils.AppUtil;
import com.pelvania.inovacemini.common.utils.LogUtil;
import com.pelvania.inovacemini.common.utils.SharedPrefManager;
import com.pelvania.inovacemini.common.utils.TimeUtils;
import com.pelvania.inovacemini.common.utils.ToastUtil;
import com.pelvania.inovacemini.database.ReportDBHelper;
import com.pelvania.inovacemini.database.interfaces.ReportListener;
import com.pelvania.inovacemini.fragments.chart.BarChartFragment;
import com.pelvania.inovacemini.model.Report;
import com.pelvania.inovacemini.report.ExcelDocManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class PersonReportFragment extends Fragment implements ReportListener {

    private RecyclerView reportRecyclerview;
    private LinearLayoutManager linearLayoutManager;

    private PersonReportAdapter personReportAdapter;

    private TextView fromDateTxtVw;
    private TextView toDateTxtVw;

    /**
     * Inclusive range. Each later change sets only year, month and day, so both keep their
     * onCreate time of day, and startCal is not later than endCal on the same date.
     */
    private Calendar startCal;
    private Calendar endCal;

    /**
     * Id of the person shown, read once in onCreate and passed to every read and to each ABSENT
     * placeholder.
     */
    private long selectedPersonID = 0;

    List<Report> reports = new ArrayList<>();
    /**
     * One entry per day of the range, in day order, built by setData and shared by the list
     * adapter, the chart and createExcelPerson.
     */
    List<Report> processedReports = new ArrayList<>();
    /**
     * Rows of the last read keyed by date string; a second row for the same date replaces the
     * first.
     */
    HashMap<String, Report> reportHashMap;

    private FrameLayout frameLayout;
    private BarChartFragment barChartFragment;

    private ReportListener reportListener;
    /**
     * Bound to the looper of the thread that creates the fragment; it carries only the delayed
     * first refresh.
     */
    private final Handler handler = new Handler();

    public PersonReportFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        AppUtil.setActivityContext(getActivity(), getContext());

        selectedPersonID = SharedPrefManager.getSelectedPersonId();
        reportListener = this;

        // The default range runs from the first of the current month to today.
        startCal = Calendar.getInstance();
        startCal.set(Calendar.DAY_OF_MONTH, 1);
        endCal = Calendar.getInstance();

        // The chart fragment is added to the container through the child fragment manager; the
        // commit is asynchronous.
        setBarChartFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_person_report, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        frameLayout = view.findViewById(R.id.person_report_bar_chart_fragment_container);
        // Stays hidden until setData has a result to chart.
        frameLayout.setVisibility(View.GONE);

        fromDateTxtVw = view.findViewById(R.id.person_from_date_txt_vw);
        toDateTxtVw = view.findViewById(R.id.person_to_date_txt_vw);

        reportRecyclerview = view.findViewById(R.id.person_report_recyclerview);
        linearLayoutManager = new LinearLayoutManager(getActivity());

        reportRecyclerview.setLayoutManager(linearLayoutManager);

        fromDateTxtVw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFromDate();
            }
        });

        toDateTxtVw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setToDate();
            }
        });

        // defaultRefresh writes to the views assigned above, so it is posted only once they exist,
        // a second from now. onDestroyView drops it if the views go first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                defaultRefresh();
            }
        }, 1000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Passing null removes every callback and message queued on this handler, which here is
        // only the delayed refresh.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Exports the daily list from the most recent setData; no new query runs.
     */
    public void createExcelPerson() {
        if (checkDateValidity()) {
            ExcelDocManager excelDocManager = new ExcelDocManager(getContext());
            excelDocManager.exportPersonReport(processedReports);
        } else {
            ToastUtil.showErrorToast(getContext(), "Please Input Valid Date");
        }
    }

    /**
     * Writes both range labels and starts the read for this person; search repeats the same steps.
     */
    private void defaultRefresh() {
        fromDateTxtVw.setText(TimeUtils.getDateStringFromCal(startCal));
        toDateTxtVw.setText(TimeUtils.getDateStringFromCal(endCal));

        new ReportDBHelper(getContext(), reportListener).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "read_by_person_id_date",
                        selectedPersonID,
                        TimeUtils.getDateStringFromCal(startCal),
                        TimeUtils.getDateStringFromCal(endCal));
    }

    private void search() {
        fromDateTxtVw.setText(TimeUtils.getDateStringFromCal(startCal));
        toDateTxtVw.setText(TimeUtils.getDateStringFromCal(endCal));

        new ReportDBHelper(getContext(), reportListener).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "read_by_person_id_date",
                        selectedPersonID,
                        TimeUtils.getDateStringFromCal(startCal),
                        TimeUtils.getDateStringFromCal(endCal));
    }

    private void setBarChartFragment() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        barChartFragment = new BarChartFragment();

        ft.replace(R.id.person_report_bar_chart_fragment_container, barChartFragment);
        ft.commit();
    }

    /**
     * Runs on each read result. A day with a stored row uses that row, and other days get a
     * placeholder carrying selectedPersonID. Example: a range of days 1 to 5 with rows on days 2
     * and 4 gives five entries, three of them ABSENT. If startCal is after endCal, the list and
     * the chart end up empty.
     */
    public void setData(List<Report> reports) {
        this.reports = reports;
        processedReports = new ArrayList<>();
        reportHashMap = new HashMap<>();
        frameLayout.setVisibility(View.VISIBLE);

        for (Report report : reports) {
            reportHashMap.put(report.date, report);
            LogUtil.debugLog("INOVACE MINI", "Date: " + report.date);
        }

        // Cloned so that stepping a day at a time leaves startCal as it is.
        Calendar tempCal = (Calendar) startCal.clone();

        // One report per day of the range; days without a record count as absent
        while (tempCal.before(endCal) || tempCal.equals(endCal)) {
            String key = TimeUtils.getDateStringFromCal(tempCal);

            if (reportHashMap.containsKey(key)) {
                processedReports.add(reportHashMap.get(key));
            } else {
                Report report = new Report(TimeUtils.getDateStringFromCal(tempCal), selectedPersonID, "---", "---", "ABSENT", 0);
                processedReports.add(report);
            }

            tempCal.add(Calendar.DAY_OF_MONTH, 1);
        }

        setupViewWithAdapter(processedReports);
        processBarEntries(processedReports);
    }

    /**
     * Turns each day into one stacked bar at x equal to its index, with that day's date as its
     * label. Example: with getStartHour 9, getEndHour 17 and 27,000,000 ms worked, wholeDay is 8
     * and the bar is 7.5 worked plus 0.5 remaining; at 9 hours worked, the remaining part is 0
     * rather than negative.
     */
    private void processBarEntries(List<Report> reports) {
        // Fixed-size label array; the size check below keeps indexCount inside it, so a range of
        // 3700 days or more shows a toast instead of a chart.
        String[] labels = new String[3700];

        if (reports.size() < 3700) {
            List<BarEntry> barEntries = new ArrayList<>();
            float wholeDay = SharedPrefManager.getEndHour() - SharedPrefManager.getStartHour();
            int indexCount = 0;

            for (Report report : reports) {
                // milliseconds to hours
                float workingHours = (float) report.hours_in_milis / 3.6E06F;

                // stacked bar: worked hours and the rest of the working day
                if (workingHours >= wholeDay) {
                    barEntries.add(new BarEntry(indexCount, new float[]{workingHours, 0}));
                } else {
                    barEntries.add(new BarEntry(indexCount, new float[]{workingHours, wholeDay - workingHours}));
                }
                LogUtil.debugLog("INOVACE MINI", "DATE: " + report.date);
                labels[indexCount] = report.date;

                indexCount++;
            }

            BarDataSet barDataSet = new BarDataSet(barEntries, "Hour");
            barDataSet.setStackLabels(new String[]{"Hour", "Remaining"});
            // First colour for the worked part, second for the remaining part, in the same order
            // as the stack labels.
            barDataSet.setColors(new int[]{Color.rgb(76, 175, 80), Color.rgb(244, 67, 54)});

            BarData theData = new BarData(barDataSet);
            theData.setValueTextColor(Color.parseColor("#444444"));
            theData.setValueTextSize(12);

            // indexCount is the number of bars actually filled. Slots beyond it in labels stay
            // null.
            barChartFragment.setData(indexCount, theData, "Attributes", "", labels);

        } else {
            ToastUtil.showErrorToast(getContext(), "\ud83d\ude01 Looks Like You Are Searching Data From Previous Decade \ud83d\ude01");
        }
    }

    private void setupViewWithAdapter(List<Report> reports) {
        personReportAdapter = new PersonReportAdapter(reports);
        reportRecyclerview.setAdapter(personReportAdapter);
    }

    /**
     * The picker opens on today's date; an accepted start reruns the read, and a start after the
     * end is reverted.
     */
    private void setFromDate() {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // startCal changes before the check, so a rejected date is undone afterwards.
                long previousStart = startCal.getTimeInMillis();
                startCal.set(year, month, dayOfMonth);

                if (checkDateValidity()) {
                    fromDateTxtVw.setText(TimeUtils.getDateStringFromCal(startCal));
                    search();
                } else {
                    startCal.setTimeInMillis(previousStart);
                    ToastUtil.showErrorToast(getContext(), "Invalid Date");
                }
            }
        }, year, month, day);

        dialog.setTitle("From");
        dialog.show();
    }

    /**
     * Mirror of setFromDate for endCal, reverting an end before the start.
     */
    private void setToDate() {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // A rejected date is undone, as in setFromDate.
                long previousEnd = endCal.getTimeInMillis();
                endCal.set(year, month, dayOfMonth);

                if (checkDateValidity()) {
                    toDateTxtVw.setText(TimeUtils.getDateStringFromCal(endCal));
                    search();
                } else {
                    endCal.setTimeInMillis(previousEnd);
                    ToastUtil.showErrorToast(getContext(), "Invalid Date");
                }
            }
        }, year, month, day);

        dialog.setTitle("To");
        dialog.show();
    }

    /**
     * Logs both bounds in milliseconds, then passes when the start is on or before the end.
     */
    private boolean checkDateValidity() {
        LogUtil.debugLog("INOVACE MINI", "DATE VALIDITY: " + startCal.getTimeInMillis() + " " + endCal.getTimeInMillis());
        return (startCal.before(endCal) || startCal.equals(endCal));
    }

    /**
     * Every read from defaultRefresh and search lands here.
     */
    @Override
    public void onReportListReceived(List<Report> reports) {
        setData(reports);
    }

    /**
     * Only list results matter; the other callbacks are empty.
     */
    @Override
    public void onReportCursorReceived(Cursor cursor) {

    }

    @Override
    public void onReportInserted(String message) {

    }

    @Override
    public void onReportDeleted(String message) {

    }

    @Override
    public void onReportUpdated(String message) {

    }
}
