/*
 * Wraps the daily list only; getData returns the held list itself, null when the reply had no
 * data.
 */
package dranedex.weatherapp.liveforecast.free.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The forecast's "daily" block; data holds its entries in time order.
 */
public class Daily implements Serializable {

    private ArrayList<DataDay> data;

    public ArrayList<DataDay> getData() {
        return data;
    }
}
