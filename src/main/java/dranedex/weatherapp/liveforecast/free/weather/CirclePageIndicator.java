/*
 * Hooks into a ViewPager as its page-change listener and redraws when a page is selected or the
 * adapter's data changes. In onDraw it asks WeatherPagerAdapter for the number of places and the
 * place index of the current page. It passes every page event on to one optional listener, so
 * owners use setOnPageChangeListener rather than adding their own listener to the pager.
 */
package dranedex.weatherapp.liveforecast.free.weather;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import dranedex.weatherapp.liveforecast.free.adapters.WeatherPagerAdapter;

/**
 * A row of dots under the weather pager: one per place (the wrap-around pages of
 * WeatherPagerAdapter get none), the current place's dot filled. The pager's page events are
 * passed on to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private float radius;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidate();
        }
    };

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Radius and stroke width are in dp: on a density-2 screen the dots are 6px in radius with
        // a 2px outline.
        radius = 3 * density;
        fillPaint.setColor(Color.WHITE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
    }

    public void setViewPager(ViewPager view) {
        // Unhooking the old pager stops its page events from redrawing this view and from being
        // passed on through it.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        // The data observer is registered only if the pager already has an adapter, so
        // setViewPager must follow setAdapter for the dots to track changes in the number of
        // places.
        if (viewPager.getAdapter() != null) {
            viewPager.getAdapter().registerDataSetObserver(adapterObserver);
        }
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a pager with a WeatherPagerAdapter is set.
        if (viewPager == null || !(viewPager.getAdapter() instanceof WeatherPagerAdapter)) {
            return;
        }
        WeatherPagerAdapter adapter = (WeatherPagerAdapter) viewPager.getAdapter();
        int count = adapter.getAddressCount();
        int current = adapter.getRealPosition(viewPager.getCurrentItem());
        float gap = radius * 3;
        // Centres the row: with radius 6, gap 18, three dots and width 300, x is (300 - 36) / 2 =
        // 132, which puts the centres at 132, 150 and 168.
        float x = (getWidth() - gap * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + gap * i, y, radius, i == current ? fillPaint : strokePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only selection triggers a redraw, so the filled dot jumps when a page settles rather
        // than sliding during the scroll.
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
