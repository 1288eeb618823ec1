/*
 * Drops a click that comes within a second of the last click that was passed on. Subclasses put
 * their handling in onThrottledClick, which onClick calls only for clicks that pass.
 */
package dranedex.weatherapp.liveforecast.free.weather;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores clicks coming less than a second after the last one handled, so a
 * double tap does not open a screen twice.
 */
public abstract class ThrottledClickListener implements View.OnClickListener {

    private static final long MIN_INTERVAL_MS = 1000;
    private long lastClickTime = 0;

    public abstract void onThrottledClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // The zero check lets the first click through. A dropped click leaves lastClickTime alone,
        // so the window counts from the last click that passed. Clicks at 5000, 5600 and 6100 ms:
        // 5600 is 600 ms on and is dropped, while 6100 is 1100 ms after 5000 and goes through.
        if (lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onThrottledClick(v);
    }
}
