/*
 * Shows one row per Report in a RecyclerView, combining the report's total time and entry and exit
 * times with the name and photo of the person it belongs to. The Context and list come from the
 * constructor. onCreateViewHolder inflates the daily report row, and onBindViewHolder passes each
 * position to ViewHolder.bindView, which looks the person up through PersonDBHelper on every bind.
 * Clicking a row sends the report's person_id to the public itemClickListener, so the owner has to
 * set that field before rows are clicked.
 */
package com.pelvania.inovacemini.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.common.utils.ImageUtils;
import com.pelvania.inovacemini.database.PersonDBHelper;
import com.pelvania.inovacemini.model.Person;
import com.pelvania.inovacemini.model.Report;

import java.util.ArrayList;
import java.util.List;

public class DailyReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Assigned by the owner after construction; it is called with the row's person_id on each
     * click.
     */
    public ItemClickListener itemClickListener;

    // context to be passed by activity or another adapter
    private Context context;

    // arraylists
    List<Report> reports = new ArrayList<>();

    // constructor
    public DailyReportAdapter(Context context, List<Report> reports){
        this.context = context;
        // The caller's list object is stored as given, replacing the empty default list; a null
        // list is handled by getItemCount.
        this.reports = reports;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_daily_report, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // An exception thrown while binding, such as a failed person lookup, is printed and
        // swallowed so the list keeps drawing; the row then keeps whatever its views showed
        // before.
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
        private final ImageView imageView;
        private final TextView nameTextView;
        private final TextView totalTimeTextView;
        private final TextView entryTextView;
        private final TextView exitTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            imageView = itemView.findViewById(R.id.daily_report_person_image);
            nameTextView = itemView.findViewById(R.id.daily_report_person_name);
            totalTimeTextView = itemView.findViewById(R.id.daily_report_total_time);
            entryTextView = itemView.findViewById(R.id.daily_report_entry_time);
            exitTextView = itemView.findViewById(R.id.daily_report_exit_time);
        }

        /**
         * Reads the person from the database on each bind and then fills the text views and the
         * image for this row.
         */
        public void bindView(final int pos) {
            Person person = PersonDBHelper.getPersonById(context,reports.get(pos).person_id);
            String name = person.name;

            long timeInMilis = reports.get(pos).hours_in_milis;
            // Splits the milliseconds into whole hours and the remaining whole minutes, dropping
            // any seconds. For example, 5,430,000 ms gives 5,430,000 / 3,600,000 = 1 hour, and the
            // remainder 1,830,000 / 60,000 = 30, so the row shows "1 H 30 min".
            String hour = (int) (timeInMilis / 3600000) + " H " + (int) ((timeInMilis % 3600000) / (60000)) + " min";
            String entryTime = reports.get(pos).entry_time;
            String exitTime = reports.get(pos).exit_time;

            nameTextView.setText(name);
            totalTimeTextView.setText(hour);
            entryTextView.setText(entryTime);
            exitTextView.setText(exitTime);

            // The stored image bytes are turned into a bitmap, which Glide shows with a
            // cross-fade, cropped to a circle, with the default profile picture as a placeholder.
            Glide.with(context).load(ImageUtils.getBitmapFromByteArray(person.image))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.default_profile_picture)
                            .centerCrop().circleCrop())
                    .into(imageView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The long person_id is narrowed to int because ItemClickListener takes an
                    // int.
                    itemClickListener.onClick((int) reports.get(pos).person_id);
                }
            });


        }
    }
}
