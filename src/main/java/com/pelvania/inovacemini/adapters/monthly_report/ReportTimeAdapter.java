/*
 * For a single date, shows one row per person id with the total time worked and the entry and exit
 * times from that person's Report. A report is looked up as
 * personDetailReportHashMap[personId][date]. If the person has no report for that date, the row
 * shows "0 H 0 min" and dashes. Rows follow the order of personIds, so they match a name list
 * built from the same id list in the same order.
 */
package com.pelvania.inovacemini.adapters.monthly_report;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.common.utils.LogUtil;
import com.pelvania.inovacemini.model.Report;

import java.util.HashMap;
import java.util.List;

public class ReportTimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<String> personIds;
    HashMap<String, HashMap<String, Report>> personDetailReportHashMap;
    String date;

    public ReportTimeAdapter(List<String> personIds, String date, HashMap<String, HashMap<String, Report>> personDetailReportHashMap) {
        this.personIds = personIds;
        this.date = date;
        this.personDetailReportHashMap = personDetailReportHashMap;
    }

    @Override
    public int getItemCount() {
        // A null id list counts as no rows.
        if (personIds == null)
            return 0;
        return personIds.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_report_time, parent, false);
        return new ReportTimeAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            ((ReportTimeAdapter.ViewHolder) holder).bindView(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final View itemView;
        private final TextView hourTextView;
        private final TextView entryTextView;
        private final TextView exitTextView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            hourTextView = itemView.findViewById(R.id.layout_report_time_total_time);
            entryTextView = itemView.findViewById(R.id.layout_report_time_entry_time);
            exitTextView = itemView.findViewById(R.id.layout_report_time_exit_time);
        }

        public void bindView(int position) {
            String entryTime = "---";
            String exitTime = "---";
            String hour;
            // The outer map must hold every id. A missing person makes the first get return null
            // and throws, which onBindViewHolder catches, leaving the row's old text. A missing
            // date only gives a null report.
            Report report = personDetailReportHashMap.get(personIds.get(position)).get(date);
            if(report == null) {
                long hourLong = 0L;
                long minuteLong = 0L;
                // With no report, this formats "0 H 0 min" and leaves the entry and exit times as
                // "---".
                hour = ((int) hourLong) + " H " + ((int) minuteLong) + " min";
            }
            else {
                // hours_in_milis is split into whole hours and the leftover minutes, and seconds
                // are dropped. For example, 9000000 ms gives 9000000/3600000 = 2 hours and
                // (9000000 % 3600000)/60000 = 30 minutes, shown as "2 H 30 min".
                long hourLong = report.hours_in_milis / (1000 * 60 * 60);
                long minuteLong = (report.hours_in_milis % (1000 * 60 * 60)) / (1000 * 60);
                hour = ((int) hourLong) + " H " + ((int) minuteLong) + " min";
                // The entry and exit strings are shown exactly as stored in the report.
                entryTime = report.entry_time;
                exitTime = report.exit_time;
                LogUtil.debugLog("INOVACE MINI", "PERSON ID: "+report.person_id+" Date: "+date);
            }
            hourTextView.setText(hour);
            entryTextView.setText(entryTime);
            exitTextView.setText(exitTime);
        }
    }
}
