/*
 * A callback that receives the tapped view, its row position and an isClick flag for the
 * implementer to act on.
 */
package dranedex.weatherapp.liveforecast.free.weather;

import android.view.View;

/**
 * Hears a tap on the row at a position of a list.
 */
public interface ItemClickListener {

    void onItemClick(View view, int position, boolean isClick);
}
