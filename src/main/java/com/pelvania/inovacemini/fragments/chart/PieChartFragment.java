package com.pelvania.inovacemini.fragments.chart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.pelvania.inovacemini.R;

import java.util.List;

/**
 * Shows the daily report as a pie with the date in its centre.
 */
public class PieChartFragment extends Fragment {

    private PieChart pieChart;
    // DailyReportFragment may call setData before this fragment has a view, so the data is kept
    // until onViewCreated.
    private PieData data;
    private String dateStr;

    public PieChartFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pie_chart, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pieChart = view.findViewById(R.id.pie_chart);
        showData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pieChart = null;
    }

    /**
     * Entry i is drawn in colors[i]; dateStr is the centre text.
     */
    public void setData(List<PieEntry> entries, String dataName, String dateStr, int[] colors) {
        PieDataSet dataSet = new PieDataSet(entries, dataName);
        dataSet.setColors(colors);
        this.data = new PieData(dataSet);
        this.dateStr = dateStr;
        showData();
    }

    private void showData() {
        if (pieChart != null && data != null) {
            pieChart.setData(data);
            pieChart.setCenterText(dateStr);
        }
    }
}
