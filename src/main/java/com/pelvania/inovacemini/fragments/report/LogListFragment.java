/*
 * Lists the log entries for one day, today by default, and lets the user query another day. Every
 * load goes through search, which starts a LogDBHelper "read_by_date" query on the thread pool,
 * sets the action bar title and shows an info toast naming the date. The result returns through
 * onLogListReceived to setData, which rebuilds the adapter and stops the refresh indicator. The
 * day, month and year fields are set to today in onCreate and are what onResume and pull to
 * refresh reload.
 */
package com.pelvania.inovacemini.fragments.report;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.activity.HomeActivity;
import com.pelvania.inovacemini.adapters.ItemClickListener;
import com.pelvania.inovacemini.adapters.LogListAdapter;
import com.pelvania.inovacemini.common.utils.AppUtil;
import com.pelvania.inovacemini.common.utils.TimeUtils;
import com.pelvania.inovacemini.common.utils.ToastUtil;
import com.pelvania.inovacemini.database.LogDBHelper;
import com.pelvania.inovacemini.database.interfaces.LogListener;
import com.pelvania.inovacemini.model.Log;

import java.util.Calendar;
import java.util.List;

public class LogListFragment extends Fragment implements LogListener, ItemClickListener
{
    private RecyclerView logRecyclerview;
    private LinearLayoutManager linearLayoutManager;

    private LogDBHelper logDBHelper;
    /**
     * Holds this fragment so that search, also called from anonymous listeners, can pass it to
     * LogDBHelper.
     */
    private LogListener logListener;

    private List<Log> data;
    private FloatingActionButton search_log_fab;
    private LogListAdapter logListAdapter;

    private ProgressDialog loadingProgressDialog;
    private SwipeRefreshLayout swipeRefreshLayout;

    private TextView title;

    /**
     * Zero until onCreate fills them; month is zero-based, as Calendar.MONTH returns it.
     */
    int day = 0;
    int month = 0;
    int year = 0;

    public LogListFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        AppUtil.setActivityContext(getActivity(), getContext());

        logListener = this;
        loadingProgressDialog = new ProgressDialog(getActivity());
        loadingProgressDialog.setCancelable(false);

        Calendar calendar = Calendar.getInstance();
        day = calendar.get(Calendar.DATE);
        month = calendar.get(Calendar.MONTH);
        year = calendar.get(Calendar.YEAR);

        // search casts the host to HomeActivity, so this fragment requires HomeActivity as its
        // host. The result later uses views bound in onViewCreated.
        search(year, month, day);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // onCreate and onResume both search on first display, so two queries and two toasts occur.
        search(year, month, day);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_log_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {

        logRecyclerview = view.findViewById(R.id.log_list_recyclerview);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        logRecyclerview.setLayoutManager(linearLayoutManager);

        swipeRefreshLayout = view.findViewById(R.id.logListSwipeLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                search(year, month, day);
            }
        });
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));

        search_log_fab = view.findViewById(R.id.search_log_fab);
        search_log_fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setDate();
            }
        });
    }

    /**
     * Date picker dialog
     */

    private void setDate()
    {
        // The dialog opens at today's date, not at the date last shown.
        Calendar calendar = Calendar.getInstance();

        int date = calendar.get(Calendar.DATE);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                // The picked date goes straight to search and is not written to the fields, so a
                // later resume or pull reloads the day held in the fields.
                search(year, monthOfYear, dayOfMonth);
            }
        }, year, month, date);
        dialog.setTitle("Date");
        dialog.show();
    }

    private void search(int year, int month, int day)
    {
        // Calendar.set changes only the date and keeps the current time of day; only the date
        // string is sent to the query.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        logDBHelper = new LogDBHelper(getContext(), logListener);
        logDBHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "read_by_date", TimeUtils.getDateStringFromCal(calendar));

        ((HomeActivity) getActivity()).setActionBarTitle("All Logs");
        ToastUtil.infoToast(getContext(), "Logs: " + TimeUtils.getDateStringFromCal(calendar));

    }

    /**
     * Keeps the given list reference as data and rebuilds the adapter over it.
     */
    public void setData(List<Log> logs)
    {
        this.data = logs;
        setupViewWithAdapter();
    }

    private void setupViewWithAdapter()
    {
        logListAdapter = new LogListAdapter(getContext(), data);
        logListAdapter.itemClickListener = this;
        logRecyclerview.setAdapter(logListAdapter);
        // Ends the pull spinner for every load, whether or not a pull started it.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * @description Listeners
     */
    @Override
    public void onLogListReceived(List<Log> logs)
    {
        setData(logs);
    }

    /**
     * Row taps are wired to this fragment but do nothing.
     */
    @Override
    public void onClick(int logId)
    {

    }

    /**
     * This and the remaining callbacks are required by LogListener and do nothing here.
     */
    @Override
    public void onLogCursorReceived(Cursor cursor)
    {

    }

    @Override
    public void onLogInserted(String message)
    {

    }

    @Override
    public void onLogUpdated(String message)
    {

    }

    @Override
    public void onLogDeleted(String message)
    {

    }
}
