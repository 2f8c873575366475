// Stand-in for MPAndroidChart, which the registry doesn't serve.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * The bars of a bar chart and their colours; stack segment i is drawn in colour i.
 */
public class BarDataSet {

    private final List<BarEntry> entries;
    private int[] colors = new int[0];

    /**
     * The label would name the set in a legend; the stand-in draws none, so it is not kept.
     */
    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
    }

    /**
     * Stack labels only appear in a legend, which the stand-in doesn't draw, so they are ignored.
     */
    public void setStackLabels(String[] labels) {
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public BarEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public int getColor(int index) {
        return colors[index % colors.length];
    }
}
