/*
 * Serializable search result set holding a key string and a list of entities that stays null until
 * assigned.
 */
package dranedex.weatherapp.liveforecast.free.models.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable {

    public String key = "";
    public List<SearchAddressEntity> results;
}
