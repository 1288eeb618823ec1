/*
 * A single-method callback, so it can be written as a lambda; it receives the touched view and its
 * list position.
 */
package dranedex.weatherapp.liveforecast.free.weather;

import android.view.View;

/**
 * Hears every touch on a list row, so that the host can keep the pager from taking the gesture.
 */
public interface ActionListener {

    void onTouchAction(View view, int position);
}
