/*
 * Lists persons with a circular photo, their name and their employee ID, binding each row straight
 * from the Person objects in the list given to the constructor. ViewHolder.bindView loads the
 * photo bytes through Glide and sets a click listener that sends the person's id, narrowed to int,
 * to the public itemClickListener.
 */
package com.pelvania.inovacemini.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.common.utils.ImageUtils;
import com.pelvania.inovacemini.common.utils.LogUtil;
import com.pelvania.inovacemini.model.Person;

import java.util.List;

public class PersonListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set by the owner; called with the clicked person's id.
     */
    public ItemClickListener itemClickListener;

    // context to be passed by activity or another adapter
    private Context context;

    // arraylists
    private List<Person> personList;

    Animation anim;

    // constructor
    public PersonListAdapter(Context context, List<Person> personList){
        this.context = context;
        this.personList = personList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_person_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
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
        if (personList == null || personList.isEmpty()) {
            return 0;

        }

        return personList.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        private final View itemView;
        private final ImageView personImageView;
        private final TextView personNameTextView;
        private final TextView personIdTextView;
        /**
         * Person id of the last bound row, narrowed to int; the click listener reads this field
         * when it fires.
         */
        private int id;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            personImageView = itemView.findViewById(R.id.person_image);
            personNameTextView = itemView.findViewById(R.id.person_name);
            personIdTextView = itemView.findViewById(R.id.person_id_text);
        }

        public void bindView(final int pos) {


            Person person = personList.get(pos);
            // The cast keeps only the low 32 bits, so an id outside the int range would reach the
            // listener as a different number.
            id = (int) person.id;
            String name = personList.get(pos).name;
            String employeeId = "ID: " + person.employee_id;

            Pair[] pairs = new Pair[2];
            pairs[0] = new Pair<View, String>(personNameTextView, "name_transition");
            pairs[1] = new Pair<View, String>(personIdTextView, "employee_id_transition");

            // The photo bytes are decoded to a bitmap and shown with a cross-fade, cropped to a
            // circle, with the default profile picture as a placeholder.
            Glide.with(context).load(ImageUtils.getBitmapFromByteArray(person.image))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.default_profile_picture)
                            .centerCrop().circleCrop())
                    .into(personImageView);

            personNameTextView.setText(name);
            personIdTextView.setText(employeeId);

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
