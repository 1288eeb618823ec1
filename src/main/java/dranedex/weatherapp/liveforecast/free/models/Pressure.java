/*
 * Enum of pressure units in which each constant carries its own name as its value; getList turns
 * the constants into display titles.
 */
package dranedex.weatherapp.liveforecast.free.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import dranedex.weatherapp.liveforecast.free.utils.AppUtils;

public enum Pressure {
    mmHg("mmHg"), inHg("inHg"), hPa("hPa"), mbar("mbar");

    protected String value;

    Pressure(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static List<String> getList(Context context) {

        List<String> titles = new ArrayList<String>();
        for (Pressure f : Pressure.values()) {
            // Titles are added in declaration order, so a list index equals ordinal(): mmHg 0,
            // inHg 1, hPa 2, mbar 3.
            titles.add(AppUtils.getLocalizedName(context, f));
        }

        return titles;
    }
}
