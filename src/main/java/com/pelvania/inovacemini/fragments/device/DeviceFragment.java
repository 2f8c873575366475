/*
 * Shows a fixed device screen. onCreate turns off this fragment's options-menu items and hands the
 * host activity and context to AppUtil. onCreateView inflates fragment_device without attaching it
 * to the container, and onViewCreated adds nothing.
 */
package com.pelvania.inovacemini.fragments.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.common.utils.AppUtil;

public class DeviceFragment extends Fragment {

    public DeviceFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Runs on each creation, before any view exists, so AppUtil receives this fragment's
        // activity and context early.
        AppUtil.setActivityContext(getActivity(), getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }
}
