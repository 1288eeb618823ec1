/*
 * Address component holding long and short names and a list of type strings.
 */
package dranedex.weatherapp.liveforecast.free.models.address;

import java.util.ArrayList;

public class Components {
    public String long_name ="";
    public String short_name ="";
    public ArrayList<String> types = new ArrayList<>();

}
