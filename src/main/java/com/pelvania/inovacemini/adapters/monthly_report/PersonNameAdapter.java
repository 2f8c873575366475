/*
 * Shows one row per person id, each with the person's name and a round photo, and reports a tap on
 * a row to the click listener as that id. A row reads its id from personIds by position and looks
 * up the Person in personHashMap, so every id in the list needs an entry in the map. A missing
 * entry throws inside bindView; onBindViewHolder catches and prints it, and the row keeps whatever
 * it showed before. The photo is decoded from the Person's image bytes and loaded through Glide.
 */
package com.pelvania.inovacemini.adapters.monthly_report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.adapters.ItemClickListener;
import com.pelvania.inovacemini.common.utils.ImageUtils;
import com.pelvania.inovacemini.model.Person;

import java.util.HashMap;
import java.util.List;

public class PersonNameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<String> personIds;
    private HashMap<String, Person> personHashMap;
    private ItemClickListener itemClickListener;

    public PersonNameAdapter(Context context, ItemClickListener itemClickListener, List<String> personIds, HashMap<String, Person> personHashMap) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.personIds = personIds;
        this.personHashMap = personHashMap;
    }

    @Override
    public int getItemCount() {
        // A null list counts as no rows.
        if (personIds == null || personIds.isEmpty())
            return 0;
        return personIds.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_name, parent, false);
        return new PersonNameAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            ((PersonNameAdapter.ViewHolder) holder).bindView(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView personNameTextView;
        private final ImageView personNameImageView;
        private final View itemView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            personNameTextView = itemView.findViewById(R.id.layout_name_person_name_txt_vw);
            personNameImageView = itemView.findViewById(R.id.layout_name_person_image_vw);
        }

        public void bindView(int pos) {
            // The position indexes personIds and the id keys personHashMap; if the lookup gives
            // null, reading person.name throws NullPointerException.
            Person person = personHashMap.get(personIds.get(pos));
            String personName = person.name;

            personNameTextView.setText(personName);

            // The image bytes are turned into a bitmap first. The placeholder shows while it
            // loads, and centerCrop followed by circleCrop gives a round thumbnail that
            // cross-fades in.
            Glide.with(context)
                    .load(ImageUtils.getBitmapFromByteArray(person.image))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().placeholder(R.drawable.bottom_nav_person_b).centerCrop().circleCrop())
                    .into(personNameImageView);

            // The listener is replaced on each bind, so a recycled holder reports its current
            // position, not the one it had before.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ids are kept as strings and are parsed as a long, then cast to int. A
                    // non-numeric id throws NumberFormatException here, outside the catch in
                    // onBindViewHolder. Values beyond int range wrap, e.g. "4294967297" becomes 1.
                    itemClickListener.onClick((int) Long.parseLong(personIds.get(pos)));
                }
            });
        }
    }

}
