/*
 * Every change reads the whole list through PreferenceHelper, edits it and writes the whole list
 * back under KEY_ADDRESS_LIST. Positions here count saved places only, without the
 * current-location entry.
 */
package dranedex.weatherapp.liveforecast.free.database;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import dranedex.weatherapp.liveforecast.free.models.location.Address;

/**
 * The saved places, in the order the user added them, stored as one JSON list.
 */
public class Preference {

    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    /**
     * Returns null when no list has been saved yet.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        return (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
    }

    /**
     * Empty instead of null so that writers can edit and save without a check.
     */
    private static ArrayList<Address> getSavedAddresses(Context context) {
        ArrayList<Address> addresses = getAddressList(context);
        return addresses == null ? new ArrayList<Address>() : addresses;
    }

    /**
     * Appends the place unless one with the same name is saved already.
     */
    public static void addAddress(Context context, Address address) {
        ArrayList<Address> addresses = getSavedAddresses(context);
        for (Address saved : addresses) {
            // Names compare ignoring case: "Main Street" and "main street" count as the same, and
            // nothing is written.
            if (saved.getFormatted_address().equalsIgnoreCase(address.getFormatted_address())) {
                return;
            }
        }
        addresses.add(address);
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }

    public static void removeAddress(Context context, int position) {
        ArrayList<Address> addresses = getSavedAddresses(context);
        // An out-of-range position changes and writes nothing.
        if (position >= 0 && position < addresses.size()) {
            addresses.remove(position);
            PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
        }
    }

    /**
     * Removes every saved place with this formatted address.
     */
    public static void removeAddressInDB(Context context, String formattedAddress) {
        ArrayList<Address> addresses = getSavedAddresses(context);
        // Walking backward keeps the indexes valid as items are removed; the match here is
        // case-sensitive.
        for (int i = addresses.size() - 1; i >= 0; i--) {
            if (addresses.get(i).getFormatted_address().equals(formattedAddress)) {
                addresses.remove(i);
            }
        }
        // Written even when nothing matched, which saves an empty list when none existed.
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }
}
