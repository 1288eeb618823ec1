/*
 * Serializable, so the object serializes only if Components is serializable too; callers read the
 * address parts straight from the public list.
 */
package dranedex.weatherapp.liveforecast.free.models.address;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One element of a reverse-geocoding reply's "results": the full address text and its parts.
 */
public class AddressLocation implements Serializable {

    public ArrayList<Components> address_components;
    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
