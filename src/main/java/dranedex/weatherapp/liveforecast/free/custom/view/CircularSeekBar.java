/*
 * Custom view that draws a half-circle day arc from the values given to setMax and setProgress.
 * Each setter stores its value and invalidates the view. onDraw then derives the size, the sweep
 * and the sun's position from the current view size.
 */
package dranedex.weatherapp.liveforecast.free.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The sun's path over the day: a half circle from sunrise (left) to sunset (right). The part up
 * to progress/max is drawn in the sun's colour and the sun sits at its end. Display only.
 */
public class CircularSeekBar extends View {

    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    /**
     * Pixels per dp, used for the 2 dp stroke and the 6 dp sun radius.
     */
    private final float density;
    private int max = 100;
    private int progress = 0;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(2 * density);
        pathPaint.setColor(Color.argb(110, 255, 255, 255));
        // Copies the path's stroke style and width; only the colour then differs.
        progressPaint.set(pathPaint);
        progressPaint.setColor(Color.rgb(255, 213, 79));
        sunPaint.setColor(Color.rgb(255, 213, 79));
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float sunRadius = 6 * density;
        float centerX = getWidth() / 2f;
        // The centre sits one sun radius above the bottom and the radius leaves another, so the
        // sun never clips. Example: 300×200 px at density 2 gives sunRadius 12, centre (150, 188),
        // radius min(150, 188) − 12 = 138.
        float centerY = getHeight() - sunRadius;
        float radius = Math.min(centerX, centerY) - sunRadius;
        if (radius <= 0) {
            return;
        }
        arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        // Angles run clockwise from the right, so 180 is sunrise on the left and 360 sunset.
        float sweep = max > 0 ? 180f * progress / max : 0;
        canvas.drawArc(arcBounds, 180, 180, false, pathPaint);
        canvas.drawArc(arcBounds, 180, sweep, false, progressPaint);
        // The sun sits at the arc's end; with y growing downward, 225° puts it up and left of
        // centre.
        double angle = Math.toRadians(180 + sweep);
        canvas.drawCircle(centerX + radius * (float) Math.cos(angle),
                centerY + radius * (float) Math.sin(angle), sunRadius, sunPaint);
    }
}
