/*
 * Serializable wrapper around a list of AddressLocation results with a plain getter and setter;
 * results stay null until they are set.
 */
package dranedex.weatherapp.liveforecast.free.models.address;

import java.io.Serializable;
import java.util.ArrayList;

public class CurrentLocation implements Serializable {
    ArrayList<AddressLocation> results;

    public ArrayList<AddressLocation> getResults() {
        return results;
    }

    public void setResults(ArrayList<AddressLocation> results) {
        this.results = results;
    }
}
