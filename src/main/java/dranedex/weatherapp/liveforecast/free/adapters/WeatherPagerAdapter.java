/*
 * Builds a wrapping pager of WeatherHomeFragment pages, one per address. With more than one
 * address, two extra pages are added at the ends. For n addresses, page 0 shows the last address,
 * pages 1 to n show addresses 0 to n-1, and page n+1 shows address 0. With 3 addresses, pages 0 to
 * 4 map to 2, 0, 1, 2, 0. Fragments are created lazily and cached by page number. The update, bind
 * and refresh methods act only on pages already created, and saveState returns no state.
 */
package dranedex.weatherapp.liveforecast.free.adapters;

import android.os.Parcelable;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import dranedex.weatherapp.liveforecast.free.fragments.WeatherHomeFragment;
import dranedex.weatherapp.liveforecast.free.models.location.Address;

public class WeatherPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Keyed by page number, not address index, so the two pages showing the same address hold
     * separate fragments.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();
    private ArrayList<Address> addresses = new ArrayList<>();

    public WeatherPagerAdapter(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm);
        this.addresses = addresses;

        // A null list becomes empty so that size calls elsewhere do not throw.
        if (null == this.addresses) {
            this.addresses = new ArrayList<>();
        }

        resetFragments();
    }

    private void resetFragments() {
        // Pre-fills one null slot per page, which is n+2 for more than one address and n
        // otherwise.
        fragments.clear();

        int size = addresses.size();

        // Two extra pages wrap around the ends when there is more than one address
        if (size > 1) {
            size += 2;
        }

        for (int i = 0; i < size; i++) {
            fragments.put(i, null);
        }
    }

    @Override
    public Fragment getItem(int position) {
        int realPosition = getRealPosition(position);

        // Created once per page and reused on later calls. The last argument is the address index,
        // not the page number.
        if (fragments.get(position) == null) {
            // true for the pages of address 0, as setAddress below passes it.
            fragments.put(position, WeatherHomeFragment.newInstance(addresses.get(realPosition),
                    realPosition == 0,
                    realPosition));
        }

        return fragments.get(position);
    }

    /**
     * The pre-increment makes the middle test compare against size+1. With 3 addresses, page 4
     * gives 0, page 0 gives 2, and page 2 gives 1.
     */
    public int getRealPosition(int position) {
        int realPosition = 0;

        int bound = addresses.size();

        // With a single address, page 0 maps to index 0, which is its only page.
        if (position == 0) {
            realPosition = bound - 1;
        } else if (position == ++bound) {
            realPosition = 0;
        } else {
            realPosition = position - 1;
        }

        return realPosition;
    }

    @Override
    public int getCount() {
        int number = addresses.size();

        if (number > 1) {
            number += 2;
        }

        return number;
    }

    /**
     * No state bundle is returned, so the base class's saved fragment states are not kept.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    /**
     * The two wrap pages, 0 and size + 1, are never updated or refreshed here. With one address
     * page 0 is its only page, not a wrap page.
     */
    public void updateFragmentAt(int position) {
        // Pages are updated by default. Page 0 is updated only when it is the single page, and the
        // end page never is.
        boolean update = true;
        int bound = addresses.size();

        int realPosition = 0;
        if (position == 0) {
            realPosition = bound - 1;
            update = bound == 1;
        } else if (position == bound + 1) {
            realPosition = 0;
            update = false;
        } else {
            realPosition = position - 1;
        }

        // Pages not yet created are skipped, because getItem will build them with the current
        // address anyway.
        if (fragments.get(position) != null && update) {
            ((WeatherHomeFragment) fragments.get(position)).setAddress(addresses.get(realPosition), realPosition == 0);
            ((WeatherHomeFragment) fragments.get(position)).refresh();
        }
    }

    /**
     * Uses the same mapping but, unlike updateFragmentAt, also rebinds the wrap pages and does not
     * refresh. With 3 addresses, page 4 gets address 0 with true.
     */
    public void bindFragmentAt(int position) {
        int bound = addresses.size();

        int realPosition;
        if (position == 0) {
            realPosition = bound - 1;
        } else if (position == bound + 1) {
            realPosition = 0;
        } else {
            realPosition = position - 1;
        }

        if (fragments.get(position) != null) {
            ((WeatherHomeFragment) fragments.get(position)).setAddress(addresses.get(realPosition), realPosition == 0);
        }
    }

    /**
     * Shows the shared banner on the page if its view exists.
     */
    public void refreshAdsAt(int position) {
        // Both the fragment and its view must exist, so pages whose view is not created yet are
        // skipped.
        if (fragments.get(position) != null && fragments.get(position).getView() != null) {
            ((WeatherHomeFragment) fragments.get(position)).refreshHomeAds();
        }
    }

    public int getAddressCount() {
        // The constructor already replaces null with an empty list, so 0 here means no addresses.
        return null == addresses ? 0 : addresses.size();
    }

    public void refreshFragmentAt(int position) {
        int pageBound = addresses.size();

        // Wrap pages are skipped. Only pages 1..size get refreshed, or page 0 when it is the only
        // page.
        if (pageBound > 1 && (position == 0 || position == pageBound + 1)) {
            return;
        }

        // Only a fragment that has already been created is refreshed; nothing is created here.
        if (fragments.get(position) != null) {
            ((WeatherHomeFragment) fragments.get(position)).refresh();
        }
    }
}
