/*
 * Shows an attendance grid of every person against every day in a chosen range, as a vertical list
 * of names beside a horizontal list of day columns. Loading runs in two asynchronous steps.
 * onCreate asks PersonDBHelper for all persons, and onPersonListReceived fills personIds and
 * personHashMap and then starts a ReportDBHelper date-range read. That read's rows reach setData
 * through onReportListReceived, and setData fills an ABSENT placeholder into each person-day
 * without a record, so the day adapter sees a complete grid. The month spinner and the two date
 * pickers change startCal and endCal and rerun the same read, and createExcelDoc exports the last
 * grid built.
 */
package com.pelvania.inovacemini.fragments.report;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.activity.person.PersonReportActivity;
import com.pelvania.inovacemini.adapters.ItemClickListener;
import com.pelvania.inovacemini.adapters.monthly_report.PersonNameContainerAdapter;
import com.pelvania.inovacemini.adapters.monthly_report.ReportTimeContainerAdapter;
import com.pelvania.inovacemini.common.utils.AppUtil;
import com.pelvania.inovacemini.common.utils.LogUtil;
import com.pelvania.inovacemini.common.utils.SharedPrefManager;
import com.pelvania.inovacemini.common.utils.TimeUtils;
import com.pelvania.inovacemini.common.utils.ToastUtil;
import com.pelvania.inovacemini.database.PersonDBHelper;
import com.pelvania.inovacemini.database.ReportDBHelper;
import com.pelvania.inovacemini.database.interfaces.PersonListener;
import com.pelvania.inovacemini.database.interfaces.ReportListener;
import com.pelvania.inovacemini.model.Person;
import com.pelvania.inovacemini.model.Report;
import com.pelvania.inovacemini.report.ExcelDocManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class MonthlyReportFragment extends Fragment implements AdapterView.OnItemSelectedListener, PersonListener, ReportListener, ItemClickListener {

    private RecyclerView reportNamesRecyclerview;
    private RecyclerView reportReportTimesRecyclerview;
    private LinearLayoutManager nameLinearLayoutManager;
    private LinearLayoutManager reportLinearLayoutManager;

    private TextView fromDateTxtVw;
    private TextView toDateTxtVw;

    private Spinner monthSpinner;

    /**
     * Inclusive range bounds shared by the spinner, the date pickers, the database read, the grid
     * builder and the export. Each later change sets only year, month and day, so both keep the
     * time of day they got in onCreate.
     */
    private Calendar startCal;
    private Calendar endCal;

    private PersonNameContainerAdapter personNameContainerAdapter;
    private ReportTimeContainerAdapter reportTimeContainerAdapter;

    private List<Report> reports = new ArrayList<>();
    /**
     * Rows of the last read, keyed by person id string and then by date string, rebuilt by
     * processData on each load.
     */
    private HashMap<String, HashMap<String, Report>> tempDetailReportHashMap = new HashMap<>();
    /**
     * The complete grid built by setData: for each id in personIds, one Report per entry in dates,
     * either real or a placeholder. The day adapter and the Excel export read it.
     */
    private HashMap<String, HashMap<String, Report>> personDetailReportHashMap = new HashMap<>();
    private HashMap<String, Person> personHashMap = new HashMap<>();
    /**
     * Row order for both adapters and the export, appended to by onPersonListReceived in the order
     * the list arrives.
     */
    private List<String> personIds = new ArrayList<>();
    /**
     * Date strings of the current range in day order, which is the column order of the grid.
     */
    private List<String> dates = new ArrayList<>();

    private ReportListener reportListener;

    public MonthlyReportFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        AppUtil.setActivityContext(getActivity(), getContext());
        // Every ReportDBHelper started here reports back to this fragment's onReportListReceived.
        reportListener = this;

        startCal = Calendar.getInstance();
        // The default range runs from the first of the current month to today.
        startCal.set(Calendar.DAY_OF_MONTH, 1);
        endCal = Calendar.getInstance();

        // The report read is started from onPersonListReceived, after this list arrives, so
        // personIds is already filled when setData first walks it.
        new PersonDBHelper(getContext(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "read_as_list");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_monthly_report, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        reportNamesRecyclerview = view.findViewById(R.id.monthly_report_name_r_view);
        reportReportTimesRecyclerview = view.findViewById(R.id.monthly_report_times_r_view);

        fromDateTxtVw = view.findViewById(R.id.detail_from_date_txt_vw);
        toDateTxtVw = view.findViewById(R.id.detail_to_date_txt_vw);

        monthSpinner = view.findViewById(R.id.detail_month_spinner);

        ArrayAdapter<CharSequence> spinAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.months_array,
                R.layout.layout_spinner_item);
        spinAdapter.setDropDownViewResource(R.layout.layout_spinner_dropdown_item);
        monthSpinner.setAdapter(spinAdapter);
        monthSpinner.setOnItemSelectedListener(this);
        // The current month's index is used as the position, and onItemSelected treats the
        // position as a Calendar month, so months_array must list January at index 0 through
        // December at 11.
        monthSpinner.setSelection(Calendar.getInstance().get(Calendar.MONTH));

        nameLinearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        reportLinearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        reportNamesRecyclerview.setLayoutManager(nameLinearLayoutManager);
        reportReportTimesRecyclerview.setLayoutManager(reportLinearLayoutManager);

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
    }

    /**
     * Exports the grid, persons and ids from the most recent setData with the current range; it
     * runs no new query.
     */
    public void createExcelDoc() {
        if (checkDateValidity()) {
            ExcelDocManager excelDocManager = new ExcelDocManager(getContext());
            excelDocManager.exportDetailReport(personDetailReportHashMap, personHashMap, personIds, startCal, endCal);
        } else {
            ToastUtil.showErrorToast(getContext(), "Please Input Valid Date");
        }
    }

    /**
     * Shows the current range in both text views and starts the date-range read; search performs
     * the same steps.
     */
    private void defaultRefresh() {
        fromDateTxtVw.setText(TimeUtils.getDateStringFromCal(startCal));
        toDateTxtVw.setText(TimeUtils.getDateStringFromCal(endCal));

        new ReportDBHelper(getContext(), reportListener).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "read_by_date",
                        TimeUtils.getDateStringFromCal(startCal),
                        TimeUtils.getDateStringFromCal(endCal));
    }

    private void search() {
        fromDateTxtVw.setText(TimeUtils.getDateStringFromCal(startCal));
        toDateTxtVw.setText(TimeUtils.getDateStringFromCal(endCal));

        new ReportDBHelper(getContext(), reportListener).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "read_by_date",
                        TimeUtils.getDateStringFromCal(startCal),
                        TimeUtils.getDateStringFromCal(endCal));
    }

    /**
     * Called with the rows of each date-range read. Reports whose person id is not in personIds
     * get no row. Example: a range of days 1 to 3, personIds [4, 7] and one report for 4 on day 2
     * give a 2 by 3 grid with five ABSENT placeholders. If startCal is after endCal, the loop
     * never runs, and both dates and the grid stay empty.
     */
    public void setData(List<Report> reports) {
        this.reports = reports;
        processData(reports);
        personDetailReportHashMap = new HashMap<>();

        // Cloned so that stepping through the days leaves startCal unchanged. The end day is
        // included: startCal's time of day, taken just before endCal's in onCreate, is not later,
        // so on the last date tempCal is before or equal to endCal.
        Calendar tempCal = (Calendar) startCal.clone();
        dates = new ArrayList<>();

        // Fill every day of the range for every person, marking missing days as absent
        while (tempCal.before(endCal) || tempCal.equals(endCal)) {
            String date = TimeUtils.getDateStringFromCal(tempCal);
            dates.add(date);

            for (String id : personIds) {
                if (!personDetailReportHashMap.containsKey(id)) {
                    personDetailReportHashMap.put(id, new HashMap<String, Report>());
                }

                if (tempDetailReportHashMap.containsKey(id)) {
                    if (tempDetailReportHashMap.get(id).containsKey(date)) {
                        Report report = tempDetailReportHashMap.get(id).get(date);
                        personDetailReportHashMap.get(id).put(date, report);

                        LogUtil.debugLog("com.pelvania.inovacemini", "EXISTS ID: " + id + " DATE: " + date);
                    } else {
                        // Placeholder with "---" in two fields, ABSENT and 0, for a person who has
                        // rows in the range but none on this date; Long.parseLong only reverses
                        // the String.valueOf used when the id was stored.
                        personDetailReportHashMap.get(id).put(date, new Report(date, Long.parseLong(id), "---", "---", "ABSENT", 0));

                        LogUtil.debugLog("com.pelvania.inovacemini", "HAS ID NO DATE ID: " + id + " DATE: " + date);
                    }
                } else {
                    // Same placeholder for a person with no rows at all in the range; only the log
                    // message differs.
                    personDetailReportHashMap.get(id).put(date, new Report(date, Long.parseLong(id), "---", "---", "ABSENT", 0));

                    LogUtil.debugLog("com.pelvania.inovacemini", "NO ID NO DATE ID: " + id + " DATE: " + date);
                }
            }

            tempCal.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Both adapters are rebuilt on each load and share personIds, so name rows and day rows
        // stay in the same order.
        setupNameViewWithAdapter();
        setupReportTimeViewWithAdapter();
    }

    /**
     * Groups the flat list by person id string, then date; a later report for the same person and
     * date replaces an earlier one. The map is replaced, not cleared, so entries from an earlier
     * range cannot carry over.
     */
    private void processData(List<Report> reports) {
        tempDetailReportHashMap = new HashMap<>();

        for (Report report : reports) {
            if (tempDetailReportHashMap.containsKey(String.valueOf(report.person_id))) {
                tempDetailReportHashMap.get(String.valueOf(report.person_id)).put(report.date, report);

                LogUtil.debugLog("com.pelvania.inovacemini", "EXISTING PERSON ID: " + report.person_id + " DATE: " + report.date);
            } else {
                tempDetailReportHashMap.put(String.valueOf(report.person_id), new HashMap<String, Report>());
                tempDetailReportHashMap.get(String.valueOf(report.person_id)).put(report.date, report);

                LogUtil.debugLog("com.pelvania.inovacemini", "NEW PERSON ID: " + report.person_id + " DATE: " + report.date);
            }
        }
    }

    private void setupNameViewWithAdapter() {
        // The fragment is passed as the ItemClickListener, whose onClick opens the person report.
        personNameContainerAdapter = new PersonNameContainerAdapter(getContext(), this, new LinearLayoutManager(getContext()),
                LinearLayoutManager.VERTICAL,
                personIds,
                personHashMap);
        reportNamesRecyclerview.setAdapter(personNameContainerAdapter);
    }

    private void setupReportTimeViewWithAdapter() {
        reportTimeContainerAdapter = new ReportTimeContainerAdapter(
                getContext(),
                personIds,
                dates,
                personDetailReportHashMap);
        reportReportTimesRecyclerview.setAdapter(reportTimeContainerAdapter);
    }

    /**
     * Opens a picker preset to today, not to the current startCal. An accepted date updates
     * startCal and reruns the read; a start after the end is reverted and a toast is shown.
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
     * Mirror of setFromDate for endCal, reverting an end that falls before the start.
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
     * True when the start is on or before the end to the millisecond; same-day ranges pass because
     * startCal's time of day is not later than endCal's.
     */
    private boolean checkDateValidity() {
        return (startCal.before(endCal) || startCal.equals(endCal));
    }

    /**
     * Sets the range to the whole selected month of the current year. Example: position 1 in a
     * non-leap year gives the 1st to the 28th of February. DAY_OF_MONTH is set to 1 before MONTH
     * so that, on the 31st, moving to a shorter month cannot roll the lenient calendar into the
     * following month and yield the wrong maximum.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        LogUtil.debugLog("INOVACE MINI", "SELECTED: " + position);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, position);
        int dayMax = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        startCal.set(Calendar.getInstance().get(Calendar.YEAR), position, 1);
        endCal.set(Calendar.getInstance().get(Calendar.YEAR), position, dayMax);

        search();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Stores the id in SharedPrefManager as well as in the PersonId extra;
     * PersonReportFragment.onCreate reads it back from SharedPrefManager.
     */
    @Override
    public void onClick(int personId) {
        Intent intent = new Intent(AppUtil.getContext(), PersonReportActivity.class);
        SharedPrefManager.setSelectedPersonId(personId);
        intent.putExtra("PersonId", personId);
        startActivity(intent);
    }

    /**
     * Results of every read started by defaultRefresh and search arrive here.
     */
    @Override
    public void onReportListReceived(List<Report> reports) {
        setData(reports);
    }

    /**
     * Only list results are used; the other ReportListener callbacks do nothing.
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

    /**
     * Appends to personIds and personHashMap rather than replacing them, then starts the first
     * report read. Ids are stored as strings, the key type of every map in this fragment.
     */
    @Override
    public void onPersonListReceived(List<Person> persons) {
        for (Person person : persons) {
            personIds.add(String.valueOf(person.id));
            personHashMap.put(String.valueOf(person.id), person);
        }

        defaultRefresh();
    }

    @Override
    public void onPersonCursorReceived(Cursor cursor) {

    }

    @Override
    public void onPersonReceived(Person person) {

    }

    @Override
    public void onPersonInserted(String message) {

    }

    @Override
    public void onPersonDeleted(String message) {

    }

    @Override
    public void onPersonUpdated(String message) {
    }
}
