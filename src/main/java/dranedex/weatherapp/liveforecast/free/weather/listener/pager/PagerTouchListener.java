/*
 * Interface for a touch on a row inside a pager's page. The default onTouchAction hands the touch
 * to onPagerTouch, so an implementer writes only onPagerTouch.
 */
package dranedex.weatherapp.liveforecast.free.weather.listener.pager;

import android.view.View;

import dranedex.weatherapp.liveforecast.free.weather.ActionListener;

/**
 * Hears a touch on a row inside a pager's page, so that the pager keeps out of the gesture. A list
 * reports the same touch as ActionListener.onTouchAction.
 */
public interface PagerTouchListener extends ActionListener {

    void onPagerTouch(View view, int position);

    @Override
    default void onTouchAction(View view, int position) {
        onPagerTouch(view, position);
    }
}
