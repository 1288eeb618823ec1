/*
 * Pairs a minimum and a maximum temperature, both ints set by the constructor.
 */
package dranedex.weatherapp.liveforecast.free.models.radar;

public class RadarModel {

    public int minTemperature=0;
    public int maxTemperature=0;

    public RadarModel(int min , int max){
        this.minTemperature = min;
        this.maxTemperature = max;
    }
}
