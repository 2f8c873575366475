/*
 * Shows one row per Log entry with the log's date and time and the name, employee ID and
 * designation of the logged person. onBindViewHolder passes each position to ViewHolder.bindView,
 * which fetches the person from PersonDBHelper by the log's person_id on every bind. Clicking a
 * row sends the log's own id, not the person's id, to the public itemClickListener and writes a
 * debug log line.
 */
package com.pelvania.inovacemini.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.common.utils.LogUtil;
import com.pelvania.inovacemini.database.PersonDBHelper;
import com.pelvania.inovacemini.model.Log;
import com.pelvania.inovacemini.model.Person;

import java.util.List;

public class LogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set by the owner; called with the clicked log's id.
     */
    public ItemClickListener itemClickListener;

    // context to be passed by activity or another adapter
    private Context context;

    // arraylists
    private List<Log> logs;

    // constructor
    public LogListAdapter(Context context, List<Log> logs){
        this.context = context;
        this.logs = logs;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_log_list, parent, false);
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
        // A null list and an empty list both give zero rows.
        if (logs == null || logs.size() == 0) {
            return 0;

        }

        return logs.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        private final View itemView;
        private final TextView logNameTextView;
        private final TextView logEmployeeIDTextView;
        private final TextView logDesignationTextView;
        private final TextView logDateTextView;
        private final TextView logTimeTextView;
        /**
         * Id of the log last bound to this holder; the click listener reads this field at click
         * time.
         */
        private int id;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            logNameTextView = itemView.findViewById(R.id.log_name);
            logEmployeeIDTextView = itemView.findViewById(R.id.log_employee_id);
            logDesignationTextView = itemView.findViewById(R.id.log_designation);
            logDateTextView = itemView.findViewById(R.id.log_date);
            logTimeTextView = itemView.findViewById(R.id.log_time);
        }

        public void bindView(final int pos) {
            Log log = logs.get(pos);
            id = log.id;
            String logID = String.valueOf(id);
            long person_id = log.person_id;
            String person_id_str = String.valueOf(person_id);
            String date = log.logged_date;
            String time = log.logged_time;
            // Blank defaults mean a row with no matching person clears its text views instead of
            // showing values left over from a recycled row.
            String name = "";
            String employeeID = "";
            String designation = "";

            Person person = PersonDBHelper.getPersonById(context, person_id);

            // When the lookup returns null, the blanks stay, and the row shows only "ID: " along
            // with the date and time.
            if (person != null){
                name = person.name;
                employeeID = person.employee_id;
                designation = person.designation;
            }


            logNameTextView.setText(name);
            logEmployeeIDTextView.setText("ID: " + employeeID);
            logDateTextView.setText(date);
            logTimeTextView.setText(time);
            logDesignationTextView.setText(designation);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    itemClickListener.onClick(id);
                    LogUtil.debugLog("RecyclerView", "onClick：" + id);
                }
            });


        }
    }
}
