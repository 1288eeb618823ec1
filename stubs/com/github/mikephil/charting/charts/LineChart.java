// Stand-in for MPAndroidChart v3.0.x (com.github.mikephil.charting, published on JitPack only, not served here):
// a line chart view. It draws each data set as a line through its points (optionally filled below
// and with circles) and each point's value label above it, formatted by the set's value formatter.
// Points span the view less a 15dp margin on each side; the left axis's custom minimum and maximum,
// else the data's own range, span its height. It draws no axes, grid, legend or description, and
// takes no touches.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Extends View directly, unlike the library, where LineChart sits on chart base classes that
 * extend ViewGroup.
 */
public class LineChart extends View {

    private static final float MIN_OFFSET_DP = 15f;
    private static final float CIRCLE_RADIUS_DP = 4f;
    private static final int FILL_ALPHA = 85;

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    /** Draws again after the data changed. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    // The stand-in takes no touches and draws no grid background, so these have nothing to switch.
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDragDecelerationEnabled(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float inset = MIN_OFFSET_DP * density;
        float left = getPaddingLeft() + inset;
        float right = getWidth() - getPaddingRight() - inset;
        float top = getPaddingTop() + inset;
        float bottom = getHeight() - getPaddingBottom() - inset;
        // With no custom minimum or maximum, the y range is exactly the data's own, so the highest
        // and lowest points sit on the inset edges. The library instead adds 10% space above and
        // below by default.
        float yMin = axisLeft.isAxisMinCustom() ? axisLeft.getAxisMinimum() : data.getYMin();
        float yMax = axisLeft.isAxisMaxCustom() ? axisLeft.getAxisMaximum() : data.getYMax();
        float xRange = data.getXMax() - data.getXMin();
        float yRange = yMax - yMin;

        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            int count = set.getEntryCount();
            if (count == 0) {
                continue;
            }
            float[] xs = new float[count];
            float[] ys = new float[count];
            Path line = new Path();
            for (int j = 0; j < count; j++) {
                Entry entry = set.getEntryForIndex(j);
                xs[j] = left + (right - left) * (xRange > 0 ? (entry.getX() - data.getXMin()) / xRange : 0.5f);
                ys[j] = bottom - (bottom - top) * (yRange > 0 ? (entry.getY() - yMin) / yRange : 0.5f);
                if (j == 0) {
                    line.moveTo(xs[j], ys[j]);
                } else {
                    line.lineTo(xs[j], ys[j]);
                }
            }

            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(xs[count - 1], bottom);
                fill.lineTo(xs[0], bottom);
                fill.close();
                if (set.getFillDrawable() != null) {
                    canvas.save();
                    canvas.clipPath(fill);
                    set.getFillDrawable().setBounds((int) left, (int) top, (int) right, (int) bottom);
                    set.getFillDrawable().draw(canvas);
                    canvas.restore();
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.getFillColor());
                    paint.setAlpha(FILL_ALPHA);
                    canvas.drawPath(fill, paint);
                }
            }

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(line, paint);

            paint.setStyle(Paint.Style.FILL);
            float circleRadius = set.isDrawCirclesEnabled() ? CIRCLE_RADIUS_DP * density : 0;
            for (int j = 0; j < count && circleRadius > 0; j++) {
                canvas.drawCircle(xs[j], ys[j], circleRadius, paint);
            }

            paint.setColor(set.getValueTextColor());
            paint.setTextSize(set.getValueTextSize() * density);
            paint.setTextAlign(Paint.Align.CENTER);
            // Labels are always drawn here. The library draws values only for sets that have them
            // enabled, and only while the chart shows fewer entries than its maximum visible
            // count, which is 100 by default.
            for (int j = 0; j < count; j++) {
                Entry entry = set.getEntryForIndex(j);
                String label = set.getValueFormatter().getFormattedValue(entry.getY(), entry, i, viewPortHandler);
                canvas.drawText(label, xs[j], ys[j] - circleRadius - 4 * density, paint);
            }
        }
    }
}
