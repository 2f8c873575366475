package com.pelvania.inovacemini.fragments.chart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.pelvania.inovacemini.R;

/**
 * Shows a person's report as stacked bars, one per day.
 */
public class BarChartFragment extends Fragment {

    private BarChart barChart;
    // PersonReportFragment may call setData before this fragment has a view, so the data is kept
    // until onViewCreated.
    private BarData data;

    public BarChartFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bar_chart, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        barChart = view.findViewById(R.id.bar_chart);
        showData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        barChart = null;
    }

    /**
     * Only the bars are shown. The chart has no axes, legend or description, so count, dataName,
     * description and the x labels are not drawn.
     */
    public void setData(int count, BarData data, String dataName, String description, String[] labels) {
        this.data = data;
        showData();
    }

    private void showData() {
        if (barChart != null && data != null) {
            barChart.setData(data);
        }
    }
}
