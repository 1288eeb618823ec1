/*
 * Lets the weather pager loop by watching its scroll state. The pager holds the places plus one
 * wrap page at each end. Once a swipe comes fully to rest on a wrap page, the pager is moved
 * without animation onto the real page that wrap page repeats. Moving only when the pager is idle
 * means the swipe's own settling is never cut short.
 */
package dranedex.weatherapp.liveforecast.free.weather.customview;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import dranedex.weatherapp.liveforecast.free.adapters.WeatherPagerAdapter;
import dranedex.weatherapp.liveforecast.free.models.location.Address;

/**
 * Makes the weather pager go round: WeatherPagerAdapter puts a copy of the last place before the
 * first (page 0) and a copy of the first after the last (page size + 1). When a swipe comes to
 * rest on one of these copies, the pager jumps without animation to the page it copies.
 */
public class IndicatorPageListener implements ViewPager.OnPageChangeListener {

    private final ViewPager pager;
    private final WeatherPagerAdapter adapter;
    private final ArrayList<Address> addresses;

    public IndicatorPageListener(ViewPager pager, WeatherPagerAdapter adapter, ArrayList<Address> addresses) {
        this.pager = pager;
        this.adapter = adapter;
        this.addresses = addresses;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The wrap pages exist only with more than one place.
        if (state != ViewPager.SCROLL_STATE_IDLE || addresses.size() < 2 || pager.getAdapter() != adapter) {
            return;
        }
        int position = pager.getCurrentItem();
        // With three places the pages run from 0 to 4, so 0 and 4 are the wrap pages and pages 1
        // to 3 are left alone.
        if (position == 0 || position == addresses.size() + 1) {
            // getRealPosition gives a place index, and the real pages start at 1, so adding one
            // turns that index into a pager page. Passing false makes the move instant, so no
            // second slide is seen.
            pager.setCurrentItem(adapter.getRealPosition(position) + 1, false);
        }
    }
}
