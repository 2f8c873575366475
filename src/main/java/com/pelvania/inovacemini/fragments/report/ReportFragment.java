/*
 * Hosts a two-tab report screen where a bottom navigation bar swaps a frame container between a
 * person report and a monthly report. Both switch methods replace the container's content with a
 * new fragment, commit, and then check the bar item at a fixed position, so the bar matches the
 * content even when code starts the switch. The person report is shown first, and onCreate passes
 * the activity and context to AppUtil.
 */
package com.pelvania.inovacemini.fragments.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.common.utils.AppUtil;
import com.pelvania.inovacemini.model.Report;

import java.util.ArrayList;
import java.util.List;

public class ReportFragment extends Fragment {
    private Button reportBtn;
    private List<Report> reports = new ArrayList<>();
    private FloatingActionButton searchFabBtn;
    private BottomNavigationView bottomNavigationView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        AppUtil.setActivityContext(getActivity(), getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_report, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The bar is looked up only here, so neither switch method nor showAnimation may run
        // before onViewCreated, or it fails on a null field.
        bottomNavigationView = view.findViewById(R.id.report_bottom_nav);

        // Returning true for the two known ids lets the bar mark the tapped item as selected; any
        // other id returns false and the selection stays where it was.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                if (item.getItemId() == R.id.bottom_nav_person) {
                    setPersonReportFragment();
                    return true;
                } else if (item.getItemId() == R.id.bottom_nav_detail) {
                    setDetailReportFragment();
                    return true;
                }
                return false;
            }
        });

        // The listener is not called for this first switch, so the method checks item 0 itself.
        setPersonReportFragment();
    }

    /**
     * Each call builds a fresh PersonReportFragment, so state in the fragment it replaces is not
     * kept across tab switches.
     */
    public void setPersonReportFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.report_fragment_frame_container, new PersonReportFragment());
        transaction.commit();
        // The item is checked by position, not by id, so the person item must stay first in the
        // bar's menu.
        bottomNavigationView.getMenu().getItem(0).setChecked(true);
    }

    public void setDetailReportFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.report_fragment_frame_container, new MonthlyReportFragment());
        transaction.commit();
        // Position 1 must be the detail item, or the bar will not match the monthly report shown.
        bottomNavigationView.getMenu().getItem(1).setChecked(true);
    }

    public void showAnimation() {
        AnimationUtils.loadAnimation(getContext(), R.anim.zoomin);

        setPersonReportFragment();
    }

}
