// Stand-in for MPAndroidChart, which the registry doesn't serve.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Draws the stacked bars of its BarData: bar x sits in slot x, segment i of a stack in colour i,
 * all scaled to the tallest stack.
 */
public class BarChart extends View {

    private final Paint paint = new Paint();
    private BarData data;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }

        // One slot per x from 0 to the largest x; the scale is the tallest stack.
        float slots = 0;
        float maxSum = 0;
        for (BarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                slots = Math.max(slots, entry.getX() + 1);
                maxSum = Math.max(maxSum, sum(entry.getYVals()));
            }
        }
        if (slots <= 0 || maxSum <= 0) {
            return;
        }

        float slotWidth = getWidth() / slots;
        float scale = getHeight() / maxSum;
        for (BarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                // A fifth of each slot is left as the gap between bars.
                float left = entry.getX() * slotWidth + slotWidth / 10;
                float right = left + slotWidth * 4 / 5;
                float bottom = getHeight();
                float[] yVals = entry.getYVals();
                for (int j = 0; j < yVals.length; j++) {
                    float top = bottom - Math.max(yVals[j], 0) * scale;
                    paint.setColor(set.getColor(j));
                    canvas.drawRect(left, top, right, bottom, paint);
                    bottom = top;
                }
            }
        }
    }

    private static float sum(float[] values) {
        float sum = 0;
        for (float value : values) {
            sum += Math.max(value, 0);
        }
        return sum;
    }
}
