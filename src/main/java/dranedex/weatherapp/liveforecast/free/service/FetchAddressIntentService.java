/*
 * Turns the Location in the intent into an address string and sends it back through the intent's
 * ResultReceiver, with code 0 and the text, or code 1 and "No address found". It asks the platform
 * Geocoder for one match. When the Geocoder gives nothing or throws, it falls back to
 * GeoPlaceCache, keyed by latitude and longitude formatted to at most four decimals. A Geocoder
 * hit is joined into a full form and a short form, the form chosen by AppUtils.isShowFullAddress
 * is delivered, and both forms are cached for later fallbacks.
 */
package dranedex.weatherapp.liveforecast.free.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.utils.GeoPlaceCache;
import dranedex.weatherapp.liveforecast.free.models.GeoPlace;

public class FetchAddressIntentService extends IntentService {
    /**
     * Read by deliverResult; onHandleIntent sets it from the intent's extra before any lookup
     * result is delivered.
     */
    protected ResultReceiver receiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    /**
     * Cache fallback; the key is each coordinate rounded to at most four decimals, for example
     * 21.028511 becomes "21.0285", the same format used when places are saved.
     */
    private void lookupAddress(Location location) {

        DecimalFormat df = new DecimalFormat("#.####");
        GeoPlace place = GeoPlaceCache.getPlace(this, df.format(location.getLatitude()), df.format(location.getLongitude()));
        if (place != null) {
            if (!AppUtils.isShowFullAddress(this)) {
                deliverResult(0, place.short_address_name);
            } else {
                deliverResult(0, place.full_address_name);
            }
        } else {
            // Code 1 tells the receiver that neither the Geocoder nor the cache had an address.
            deliverResult(1, "No address found");
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            // With no location, the calls below throw; the fallback throws again, and the outer
            // catch ends the work with no reply.
            Location location = intent.getParcelableExtra("dranedex.weatherapp.liveforecast.free.LOCATION_DATA_EXTRA");
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());

                // Get the result receiver that was set on the intent
                receiver = intent.getParcelableExtra("dranedex.weatherapp.liveforecast.free.RECEIVER");

                // Get all address that match the given location
                List<Address> addressList = null;
                try {
                    // Only one result is requested; IO and argument errors leave the list null, so
                    // the cache is used instead.
                    addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException e) {
                } catch (IllegalArgumentException e) {
                }

                DecimalFormat df = new DecimalFormat("#.####");

                // If there are matches
                if (addressList == null || addressList.size() == 0) {
                    lookupAddress(location);

                } else {
                    // Get the first address found
                    Address address = addressList.get(0);
                    ArrayList<String> addressDetails = new ArrayList<String>();
                    ArrayList<String> shortAddressDetails = new ArrayList<String>();
                    try {
                        // The maximum line index is inclusive, hence the <= test; a failure part
                        // way keeps the lines already read.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressDetails.add(address.getAddressLine(i));
                        }
                    } catch (Exception e) {

                    }
                    // The short form is the last two lines, and only when there are more than two
                    // lines. For example, "12 Main St", "Springfield, IL" and "USA" give
                    // "Springfield, IL, USA"; with two lines or fewer it stays empty.
                    if (addressDetails.size() > 2) {
                        shortAddressDetails.add(addressDetails.get(addressDetails.size() - 2));
                        shortAddressDetails.add(addressDetails.get(addressDetails.size() - 1));
                    }

                    String strAddress = TextUtils.join(", ", addressDetails);
                    String shortAddress = TextUtils.join(", ", shortAddressDetails);

                    // An empty short form is still sent with code 0.
                    if (!AppUtils.isShowFullAddress(this)) {
                        deliverResult(0, shortAddress);
                    } else {
                        deliverResult(0, strAddress);
                    }

                    // Both forms are cached under the rounded coordinates, so a later Geocoder
                    // miss can reuse them.
                    GeoPlace place = new GeoPlace();
                    place.latitude = df.format(location.getLatitude());
                    place.longitude = df.format(location.getLongitude());
                    place.full_address_name = strAddress;
                    place.short_address_name = shortAddress;
                    GeoPlaceCache.savePlace(this, place);
                }
            } catch (Exception e) {
                // Any other failure falls back to the cache.
                lookupAddress(location);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Puts the message under the result key and sends it with the code to the receiver taken from
     * the intent.
     */
    private void deliverResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("dranedex.weatherapp.liveforecast.free.RESULT_DATA_KEY", message);
        receiver.send(resultCode, bundle);
    }

}
