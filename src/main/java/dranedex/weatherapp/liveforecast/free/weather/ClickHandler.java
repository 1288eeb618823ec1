/*
 * A single callback for taps that also carries a boolean isChecked, so checkable controls and
 * plain taps share one handler.
 */
package dranedex.weatherapp.liveforecast.free.weather;

import android.view.View;

/**
 * Hears a tap on a list row or a button; the callers tell the view apart by its id.
 */
public interface ClickHandler {

    void handleClick(View view, boolean isChecked);
}
