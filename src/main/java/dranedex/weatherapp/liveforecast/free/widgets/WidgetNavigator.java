/*
 * Moves a home-screen widget between the saved addresses and persists the choice. Each method
 * reads the address list from ApplicationModules fresh and works out an index. It then writes two
 * things through WidgetStateStore.saveWidgetAddress, keyed by widget id: that index and a location
 * key built from the address's latitude and longitude. The previous and next steps wrap around the
 * ends of the list and then call AppUtils.updateWidgets, while loadAddress clamps an index into
 * range and returns the address it saved.
 */
package dranedex.weatherapp.liveforecast.free.widgets;

import android.content.Context;

import com.utility.DebugLog;

import java.util.List;

import dranedex.weatherapp.liveforecast.free.database.ApplicationModules;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.models.location.Address;
import dranedex.weatherapp.liveforecast.free.models.weather.WeatherEntity;

public class WidgetNavigator {

    /**
     * Looks up weather by the location key that the methods below save for a widget; the result
     * comes straight from ApplicationModules with no caching here.
     */
    public WeatherEntity getWeatherData(Context context, String addressId) {
        return ApplicationModules.getInstants().getWeatherData(context, addressId);
    }

    public void showPreviousAddress(Context context, int widgetId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        // The stored position is -1 when the widget has no saved record, and the bounds check
        // below treats that like the first slot.
        int addressPosition = WidgetStateStore.getAddressPosition(context, widgetId);
        DebugLog.logd("[" + widgetId + "]: " + addressPosition);
        if (!addresses.isEmpty()) {

            // Try to show previous address
            if (addressPosition <= 0 || addressPosition > (addresses.size() - 1)) {
                // Wraps to the last address from the first slot or from any out-of-range index.
                // With 3 addresses, position 0, -1 or 5 all go to index 2, while position 2 steps
                // down to 1 in the else branch.
                Address address = addresses.get(addresses.size() - 1);
                WidgetStateStore.saveWidgetAddress(context, widgetId, AppUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), (addresses.size() - 1));
            } else {
                addressPosition = addressPosition - 1;
                Address address = addresses.get(addressPosition);
                WidgetStateStore.saveWidgetAddress(context, widgetId, AppUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), addressPosition);
            }
        }
        // Runs after the save, so a redraw that reads getAddressPosition, as
        // WidgetProviderTrans.updateWidget does, picks up the new address. It is also called when
        // the list is empty and nothing changed.
        AppUtils.updateWidgets(context);
        // Read again only for the log line, so the log shows what was actually persisted.
        addressPosition = WidgetStateStore.getAddressPosition(context, widgetId);
        DebugLog.logd("-> [" + widgetId + "]: " + addressPosition);
    }

    public void showNextAddress(Context context, int widgetId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        int addressPosition = WidgetStateStore.getAddressPosition(context, widgetId);
        DebugLog.logd("[" + widgetId + "]: " + addressPosition);
        if (!addresses.isEmpty()) {

            // Try to show next address
            if (addressPosition >= (addresses.size() - 1)) {
                // Wraps to index 0 from the last slot or from any index past it: with 3 addresses,
                // position 2 or 7 goes to 0. A -1 is below the bound and steps up to 0 in the else
                // branch.
                Address address = addresses.get(0);
                WidgetStateStore.saveWidgetAddress(context, widgetId, AppUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), 0);
            } else {
                addressPosition = addressPosition + 1;
                Address address = addresses.get(addressPosition);
                WidgetStateStore.saveWidgetAddress(context, widgetId, AppUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), addressPosition);
            }
        }
        AppUtils.updateWidgets(context);
        addressPosition = WidgetStateStore.getAddressPosition(context, widgetId);
        DebugLog.logd("-> [" + widgetId + "]: " + addressPosition);
    }

    /**
     * Clamps the given index into the list, e.g. -1 becomes 0 and 5 with 3 addresses becomes 2.
     * The clamped index is saved, so an out-of-range stored position is corrected on the next
     * draw.
     */
    public Address loadAddress(Context context, int addressPosition, int widgetId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (!addresses.isEmpty()) {
            if (addressPosition < 0) addressPosition = 0;
            if (addressPosition >= addresses.size()) addressPosition = addresses.size() - 1;

            // Try getting address
            Address address = addresses.get(addressPosition);
            WidgetStateStore.saveWidgetAddress(context, widgetId, AppUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), addressPosition);
            return address;
        } else {
            // With no addresses, the widget's record is reset to an empty key at position 0, and
            // null tells the caller to draw the empty layout.
            WidgetStateStore.saveWidgetAddress(context, widgetId, "", 0);
            return null;
        }
    }
}
