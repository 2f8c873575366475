/*
 * Shows one row per date, each with the date label and a nested RecyclerView that lists every
 * person's times for that date through a ReportTimeAdapter. The date list decides the outer rows
 * and personIds decides the inner rows. All rows share one report map, keyed first by person id
 * and then by date, so the date strings must match the inner map keys exactly for reports to be
 * found.
 */
package com.pelvania.inovacemini.adapters.monthly_report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.model.Report;

import java.util.HashMap;
import java.util.List;

public class ReportTimeContainerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    HashMap<String, HashMap<String, Report>> personDetailReportHashMap;
    Context context;
    List<String> personIds;
    List<String> dates;

    public ReportTimeContainerAdapter(Context context,  List<String> personIds, List<String> dates, HashMap<String, HashMap<String, Report>> personDetailReportHashMap) {
        this.context = context;
        this.personIds = personIds;
        this.dates = dates;
        this.personDetailReportHashMap = personDetailReportHashMap;
    }

    @Override
    public int getItemCount() {
        // A null date list counts as no rows.
        if (dates == null)
            return 0;
        return dates.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_monthly_report_times, parent, false);
        return new ReportTimeContainerAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            ((ReportTimeContainerAdapter.ViewHolder) holder).bindView(position);
        } catch (Exception e) {
            // Errors while binding are printed, and the row keeps its earlier content.
            e.printStackTrace();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final View itemView;
        private final TextView dateTextView;
        private final RecyclerView timesRecyclerview;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            dateTextView = itemView.findViewById(R.id.monthly_report_date);
            timesRecyclerview = itemView.findViewById(R.id.monthly_report_datewise_times_recyclerview);
        }

        public void bindView(int position) {
            String date = dates.get(position);
            dateTextView.setText(date);
            // A new inner adapter is made on each bind for this row's date. The shared personIds
            // gives every date the same person order.
            ReportTimeAdapter adapter = new ReportTimeAdapter(personIds, date, personDetailReportHashMap);
            // Each nested list gets its own layout manager, because one manager can serve only one
            // RecyclerView.
            timesRecyclerview.setLayoutManager(new LinearLayoutManager(context));
            timesRecyclerview.setAdapter(adapter);
        }
    }
}
