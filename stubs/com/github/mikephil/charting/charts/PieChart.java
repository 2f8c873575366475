// Stand-in for MPAndroidChart, which the registry doesn't serve.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

/**
 * Draws the slices of its PieData as a ring around a white hole holding the centre text.
 */
public class PieChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private PieData data;
    private CharSequence centerText = "";

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
        invalidate();
    }

    /**
     * Draws only the slices, the hole and the centre text. MPAndroidChart also draws slice values,
     * entry labels, a legend and a description by default.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        if (data != null) {
            PieDataSet set = data.getDataSet();
            float total = 0;
            for (int i = 0; i < set.getEntryCount(); i++) {
                total += set.getEntryForIndex(i).getValue();
            }
            // Slices start at 12 o'clock and run clockwise.
            float start = -90;
            for (int i = 0; total > 0 && i < set.getEntryCount(); i++) {
                float sweep = 360 * set.getEntryForIndex(i).getValue() / total;
                paint.setColor(set.getColor(i));
                canvas.drawArc(oval, start, sweep, true, paint);
                start += sweep;
            }
        }

        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius / 2, paint);
        paint.setColor(Color.BLACK);
        String text = centerText.toString();
        canvas.drawText(text, cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
