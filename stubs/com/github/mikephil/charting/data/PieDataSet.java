// Stand-in for MPAndroidChart, which the registry doesn't serve.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * The slices of a pie and their colours; slice i is drawn in colour i.
 */
public class PieDataSet {

    private final List<PieEntry> entries;
    private int[] colors = new int[0];

    /**
     * The label would name the set in a legend; the stand-in draws none, so it is not kept.
     */
    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public PieEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public int getColor(int index) {
        return colors[index % colors.length];
    }
}
