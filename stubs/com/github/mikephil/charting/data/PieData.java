// Stand-in for MPAndroidChart, which the registry doesn't serve.
package com.github.mikephil.charting.data;

/**
 * The data of a PieChart: a single PieDataSet.
 */
public class PieData {

    private final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }
}
