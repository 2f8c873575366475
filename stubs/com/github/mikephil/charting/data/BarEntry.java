// Stand-in for MPAndroidChart, which the registry doesn't serve.
package com.github.mikephil.charting.data;

/**
 * One stacked bar: its x position and the values of its segments, bottom first.
 */
public class BarEntry {

    private final float x;
    private final float[] yVals;

    public BarEntry(float x, float[] yVals) {
        this.x = x;
        this.yVals = yVals;
    }

    public float getX() {
        return x;
    }

    public float[] getYVals() {
        return yVals;
    }
}
