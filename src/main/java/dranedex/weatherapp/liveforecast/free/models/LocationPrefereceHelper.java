/*
 * Reads and writes one saved integer position through PreferenceHelper under the key "POSITION";
 * the getter and setter must keep sharing that key.
 */
package dranedex.weatherapp.liveforecast.free.models;

import android.content.Context;

import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;

public class LocationPrefereceHelper {


    public int getLocationPosition(Context context){
        return PreferenceHelper.getIntSPR("POSITION", context);
    }

    public void setLocationPosition(int position, Context context){
        PreferenceHelper.saveIntSPR("POSITION", position, context);
    }
}
