/*
 * Shows one row per Report with its date, total time and entry and exit times, all read directly
 * from the list given to the constructor. Unlike the other list adapters, its rows set no click
 * listener and make no database lookups.
 */
package com.pelvania.inovacemini.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.model.Report;

import java.util.ArrayList;
import java.util.List;

public class PersonReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {



    // arraylists
    List<Report> reports = new ArrayList<>();

    // constructor
    public PersonReportAdapter(List<Report> reports){
        // The caller's list replaces the empty default; a null here is handled by getItemCount.
        this.reports = reports;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_report_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Exceptions from bindView are printed and swallowed, leaving the row as it was.
        try
        {
            ((ViewHolder) holder).bindView(position);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {

        // A null list gives zero rows instead of a crash.
        if (reports == null) {
            return 0;

        }
        return reports.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        private final View itemView;
        private final TextView dateTextView;
        private final TextView hourTextView;
        private final TextView entryTextView;
        private final TextView exitTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            dateTextView = itemView.findViewById(R.id.report_date);
            hourTextView = itemView.findViewById(R.id.report_hour);
            entryTextView = itemView.findViewById(R.id.report_entry_time);
            exitTextView = itemView.findViewById(R.id.report_exit_time);
        }

        public void bindView(final int pos) {
            String date = reports.get(pos).date;

            long timeInMilis = reports.get(pos).hours_in_milis;
            // Whole hours, then the remaining whole minutes, with seconds dropped. For example,
            // 29,100,000 ms gives 8 hours (28,800,000 ms), and the remainder 300,000 / 60,000 = 5,
            // so the row shows "8 H 5 min".
            String hour = (int) (timeInMilis / 3600000) + " H " + (int) ((timeInMilis % 3600000) / (60000)) + " min";
            String entryTime = reports.get(pos).entry_time;
            String exitTime = reports.get(pos).exit_time;

            dateTextView.setText(date);
            hourTextView.setText(hour);
            entryTextView.setText(entryTime);
            exitTextView.setText(exitTime);

        }
    }
}
