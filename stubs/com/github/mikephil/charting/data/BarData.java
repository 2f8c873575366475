// Stand-in for MPAndroidChart, which the registry doesn't serve.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

/**
 * The data of a BarChart: one or more BarDataSets.
 */
public class BarData {

    private final List<BarDataSet> dataSets;

    public BarData(BarDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public List<BarDataSet> getDataSets() {
        return dataSets;
    }

    /**
     * The stand-in draws no value text, so the colour is ignored.
     */
    public void setValueTextColor(int color) {
    }

    /**
     * The stand-in draws no value text, so the size is ignored.
     */
    public void setValueTextSize(float size) {
    }
}
