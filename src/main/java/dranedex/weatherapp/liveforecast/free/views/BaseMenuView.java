/*
 * Adds nothing to FrameLayout; with only a context constructor it is created in code, not inflated
 * from XML.
 */
package dranedex.weatherapp.liveforecast.free.views;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Container of a drop-down menu's content view.
 */
public class BaseMenuView extends FrameLayout {

    public BaseMenuView(Context context) {
        super(context);
    }
}
