package dranedex.weatherapp.liveforecast.free.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.database.ApplicationModules;
import dranedex.weatherapp.liveforecast.free.models.location.Address;

/**
 * My Locations: the saved places. Tapping one returns it (KEY_FORMATTED_ADDRESS) so that the home
 * screen shows its page.
 */
public class MyLocationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);
        final List<String> names = new ArrayList<>();
        for (Address address : ApplicationModules.getAddressList(this)) {
            names.add(address.getFormatted_address());
        }
        ListView listView = findViewById(R.id.lv_my_locations);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("KEY_FORMATTED_ADDRESS", names.get(position)));
            finish();
        });
    }
}
