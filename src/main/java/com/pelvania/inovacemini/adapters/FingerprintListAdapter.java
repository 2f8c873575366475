/*
 * Lists a person's stored fingerprints, one row each, with a numbered label, an icon that can
 * request a template sync and a delete button. ViewHolder.bindView records the fingerprint's slot
 * and wires both buttons to pass that slot to the two public listeners, which the hosting code
 * assigns. A sync is requested only for a fingerprint whose template_data is missing or not
 * exactly 512 bytes long.
 */
package com.pelvania.inovacemini.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.common.utils.AppUtil;
import com.pelvania.inovacemini.common.utils.ToastUtil;
import com.pelvania.inovacemini.fragments.fingerprint.UploadTemplate;
import com.pelvania.inovacemini.fragments.person.DeleteActionListener;
import com.pelvania.inovacemini.model.Fingerprint;

import java.util.List;

public class FingerprintListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Called with the slot of the fingerprint whose delete button was pressed.
     */
    public DeleteActionListener deleteFingerprintListener;
    /**
     * Called with the slot of a fingerprint whose template should be synced.
     */
    public UploadTemplate uploadTemplateListener;
    private List<Fingerprint> fingerprints = null;

    public FingerprintListAdapter(final List<Fingerprint> fingerprints){
        this.fingerprints = fingerprints;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_fingerprint_list, parent, false);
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
        if (fingerprints == null || fingerprints.isEmpty()){
            return 0;
        }
        return fingerprints.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        private final View itemView;
        private final TextView fingerprintNameTextView;
        private final ImageView downloadFingerprintBtn;
        private final ImageView deleteFingerprintBtn;
        /**
         * Slot of the fingerprint last bound to this holder; both click listeners read this field
         * when they fire.
         */
        private int id;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            fingerprintNameTextView = itemView.findViewById(R.id.fingerprint_name);
            downloadFingerprintBtn = itemView.findViewById(R.id.fingerprint_image_view);
            deleteFingerprintBtn = itemView.findViewById(R.id.fingerprint_delete_button);
        }

        public void bindView(final int pos) {
            Fingerprint fingerprint = fingerprints.get(pos);

            // The listeners receive the fingerprint's slot, not its position in the list.
            id = fingerprint.slot;

            // The label follows the list position, so position 0 reads "Fingerprint 1" whatever
            // its slot is.
            final String name = "Fingerprint " + (pos+1);
            final byte[] templateData = fingerprint.template_data;

            fingerprintNameTextView.setText(name);

            // Positions 1 and 2 get the second and third icons; position 0 and any position beyond
            // 2 fall back to the first icon.
            if (pos == 1) {
                downloadFingerprintBtn.setImageDrawable(AppUtil.getContext().getResources().getDrawable(R.mipmap.ic_fingerprint_2));
            }else if (pos == 2) {
                downloadFingerprintBtn.setImageDrawable(AppUtil.getContext().getResources().getDrawable(R.mipmap.ic_fingerprint_3));
            } else {
                downloadFingerprintBtn.setImageDrawable(AppUtil.getContext().getResources().getDrawable(R.mipmap.ic_fingerprint_1));
            }

            // templateData is captured at bind time, so a click checks the template as it was when
            // the row was last bound.
            downloadFingerprintBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // only sync when no complete 512-byte template is stored yet
                    if (templateData== null || templateData.length != 512) {
                        uploadTemplateListener.onUploadTemplate(id);
                        ToastUtil.showSuccessToastOnUI("Syncing Template");
                    }

                }
            });

            deleteFingerprintBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    deleteFingerprintListener.onDeleteActionReceived(id);

                }
            });


        }
    }
}
