/*
 * Outer list that shows count rows, each holding its own RecyclerView of person names. Each row's
 * list is backed by a new PersonNameAdapter over the same personIds and personHashMap. Taps from
 * any nested row go to the single itemClickListener passed in. The number of outer rows comes from
 * the constructor argument, not from the id list.
 */
package com.pelvania.inovacemini.adapters.monthly_report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.adapters.ItemClickListener;
import com.pelvania.inovacemini.model.Person;

import java.util.HashMap;
import java.util.List;

public class PersonNameContainerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ItemClickListener itemClickListener;
    private LinearLayoutManager linearLayoutManager;
    private int count;
    private List<String> personIds;
    private HashMap<String, Person> personHashMap;

    public PersonNameContainerAdapter(Context context, ItemClickListener itemClickListener, LinearLayoutManager linearLayoutManager, int count, List<String> personIds, HashMap<String, Person> personHashMap) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.linearLayoutManager = linearLayoutManager;
        this.count = 1;
        this.count = count;
        this.personIds = personIds;
        this.personHashMap = personHashMap;
    }

    @Override
    public int getItemCount() {
        // Returns the count the caller passed in. A count of 0 shows nothing, and the count does
        // not have to match personIds.size().
        return count;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_monthly_report_names, parent, false);
        return new PersonNameContainerAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            ((PersonNameContainerAdapter.ViewHolder) holder).bindView(position);
        } catch (Exception e) {
            // Errors while binding are printed and the row is left as it was.
            e.printStackTrace();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final View itemView;
        private final RecyclerView personNameRecyclerView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            personNameRecyclerView = itemView.findViewById(R.id.mothly_report_names_recyclerview);
        }

        public void bindView(int position) {
            // Each bind creates a fresh inner adapter over the shared list and map. The position
            // is not used, so every outer row shows the same names.
            PersonNameAdapter adapter = new PersonNameAdapter(context, itemClickListener, personIds, personHashMap);
            // A layout manager serves one list only, so each row gets its own.
            personNameRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            personNameRecyclerView.setAdapter(adapter);
        }
    }
}
