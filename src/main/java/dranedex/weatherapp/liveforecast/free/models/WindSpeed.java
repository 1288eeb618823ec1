/*
 * Enum of wind speed units in which each constant carries its own name as its value; getList turns
 * the constants into display titles.
 */
package dranedex.weatherapp.liveforecast.free.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import dranedex.weatherapp.liveforecast.free.utils.AppUtils;

public enum  WindSpeed {

    Mph("Mph"), Kmh("Kmh"), Ms("Ms"), Knot("Knot"), Fts("Fts");

    protected String value;

    private WindSpeed(String value){
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static List<String> getList(Context context){

        List<String> titles = new ArrayList<String>();
        for (WindSpeed f :WindSpeed.values()) {
            // Titles are added in declaration order, so a list index equals ordinal(): Mph 0, Kmh
            // 1, Ms 2, Knot 3, Fts 4.
            titles.add(AppUtils.getLocalizedName(context, f));
        }

        return titles;
    }
}
