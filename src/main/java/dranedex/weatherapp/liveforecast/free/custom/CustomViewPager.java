/*
 * A ViewPager whose swiping can be switched off with setPagingEnabled. Touch events only reach the
 * base class while paging is on, the pager has child views, and the adapter is either absent or
 * holds at least one page. Any exception during touch handling makes the pager ignore that event.
 * Exceptions from either setCurrentItem overload are logged rather than thrown.
 */
package dranedex.weatherapp.liveforecast.free.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.utility.DebugLog;

public class CustomViewPager extends ViewPager {
    /**
     * When false, both touch handlers return false, so swipes are neither intercepted nor
     * consumed, while setCurrentItem can still change pages from code.
     */
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        try {
            super.setCurrentItem(item, smoothScroll);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return this.pagingEnabled && getChildCount() != 0 && (getAdapter() == null || getAdapter().getCount() != 0) && super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return this.pagingEnabled && getChildCount() != 0 && (getAdapter() == null || getAdapter().getCount() != 0) && super.onTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void setCurrentItem(int item) {
        try {
            super.setCurrentItem(item);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
