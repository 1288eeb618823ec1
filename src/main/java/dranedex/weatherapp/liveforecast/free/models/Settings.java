/*
 * Serializable bundle of user preferences: boolean toggles for time format, temperature, distance,
 * lock screen and notifications, plus three units stored as ints, with pressure defaulting to 1
 * and the other two to 0.
 */
package dranedex.weatherapp.liveforecast.free.models;

import java.io.Serializable;

public class Settings implements Serializable{

    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isDistanceKm = true;
    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;
    public int precipitationUnit = 0;
    public int windSpeedUnit = 0;
    public int pressureUnit = 1;

}
