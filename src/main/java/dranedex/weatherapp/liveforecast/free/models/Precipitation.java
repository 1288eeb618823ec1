/*
 * Enum of precipitation units in which each constant carries its own name as its value; getList
 * turns the constants into display titles.
 */
package dranedex.weatherapp.liveforecast.free.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import dranedex.weatherapp.liveforecast.free.utils.AppUtils;

public enum Precipitation {
    mm("mm"),in("in");

    protected String value;

    Precipitation(String value){
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static List<String> getList(Context context){

        List<String> titles = new ArrayList<String>();
        for (Precipitation f :Precipitation.values()) {
            // Titles are added in declaration order through AppUtils.getLocalizedName, so a list
            // index equals ordinal(): mm is 0 and in is 1.
            titles.add(AppUtils.getLocalizedName(context, f));
        }

        return titles;
    }
}
