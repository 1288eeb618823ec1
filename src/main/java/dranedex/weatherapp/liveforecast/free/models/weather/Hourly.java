/*
 * Wraps the hourly list only; getData returns the held list itself, null when the reply had no
 * data.
 */
package dranedex.weatherapp.liveforecast.free.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The forecast's "hourly" block; data holds its entries in time order.
 */
public class Hourly implements Serializable {

    private ArrayList<DataHour> data;

    public ArrayList<DataHour> getData() {
        return data;
    }
}
