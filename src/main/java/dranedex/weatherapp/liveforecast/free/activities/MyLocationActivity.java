/*
 * Screen for managing places: it lists the saved places from Preference, can show the
 * current-location entry above them, and searches places by text through AddressRequest. A tapped
 * search hit is added to the saved list. Search replies come back through onSuccess/onError, which
 * refill the result list. Every add or delete goes through notifyChanged, which rereads the saved
 * list and marks it changed. The activity ends through returnAddress on a tap or onCloseRequested
 * on back, and both put the changed flag in the result when anything changed.
 */
package dranedex.weatherapp.liveforecast.free.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.adapters.LocationListAdapter;
import dranedex.weatherapp.liveforecast.free.adapters.SearchResultAdapter;
import dranedex.weatherapp.liveforecast.free.database.ApplicationModules;
import dranedex.weatherapp.liveforecast.free.database.Preference;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.models.location.Address;
import dranedex.weatherapp.liveforecast.free.network.AddressRequest;
import dranedex.weatherapp.liveforecast.free.network.ApiUrls;
import dranedex.weatherapp.liveforecast.free.network.RequestType;

/**
 * My Locations: the current place (when current location is on) above the saved places, a search
 * box whose hits are added to the saved places, and deleting one place or a selection. Tapping a
 * place returns it (KEY_FORMATTED_ADDRESS) so that the home screen shows its page;
 * KEY_ADDRESS_LIST_BE_CHANGED tells it that the saved places changed.
 */
public class MyLocationActivity extends BaseActivity implements LocationListAdapter.LocationChangeListener {

    // The saved places only, so that the adapter's positions are Preference's positions.
    private final ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Backing list of searchAdapter; showResults refills it in place so the adapter keeps the same
     * list.
     */
    private final ArrayList<Address> searchResults = new ArrayList<>();
    private LocationListAdapter locationAdapter;
    private SearchResultAdapter searchAdapter;
    private EditText searchText;
    private boolean selectionMode = false;
    /**
     * Set by notifyChanged and never cleared, so one add or delete during the visit is enough to
     * report a change.
     */
    private boolean listChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);
        // Filled before the adapter is built so that it starts with the saved places.
        loadAddresses();

        // With current location on, getAddressList puts that entry at index 0; before any fix it
        // is the placeholder named by txt_current_location. Its name is read once here.
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            final String current = ApplicationModules.getAddressList(this).get(0).getFormatted_address();
            TextView currentText = findViewById(R.id.tvCurrentLocation);
            currentText.setText(current);
            currentText.setVisibility(View.VISIBLE);
            currentText.setOnClickListener(v -> returnAddress(current));
        }

        // Positions index addresses, which holds the saved places only; the activity is also the
        // adapter's LocationChangeListener, so its deletions call notifyChanged.
        locationAdapter = new LocationListAdapter(this, addresses, false,
                (view, position, isClick) -> returnAddress(addresses.get(position).getFormatted_address()), this);
        RecyclerView locationList = findViewById(R.id.rv_my_locations);
        locationList.setLayoutManager(new LinearLayoutManager(this));
        locationList.setAdapter(locationAdapter);

        searchAdapter = new SearchResultAdapter(this, searchResults, (view, position, isClick) -> {
            // Preference skips a place whose name is saved already (case ignored), yet the box and
            // hits are still cleared and the list reloaded.
            Preference.addAddress(this, searchResults.get(position));
            searchText.setText("");
            showResults(new ArrayList<Address>());
            notifyChanged();
        });
        ((ListView) findViewById(R.id.lv_search_result)).setAdapter(searchAdapter);

        searchText = findViewById(R.id.edtSearch);
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            // Other editor actions are left to default handling by returning false; returning true
            // consumes the search key.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            String text = searchText.getText().toString().trim();
            // An empty search would match every place: it shows no result and sends nothing.
            if (text.isEmpty()) {
                showResults(new ArrayList<Address>());
            } else {
                // The reply comes back to this activity's onSuccess or onError.
                new AddressRequest().sendRequest(ApiUrls.getSearchAddressUrl(text), "SEARCH_ADDRESS", true,
                        this, RequestType.ADDRESS_DETAILS);
            }
            return true;
        });

        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());
        final TextView selectText = findViewById(R.id.tvSelect);
        final View deleteSelected = findViewById(R.id.ivDeleteSelected);
        selectText.setOnClickListener(v -> {
            // Each tap flips the mode: the label reads Cancel and the delete button shows while
            // selecting.
            selectionMode = !selectionMode;
            locationAdapter.setSelectionMode(selectionMode);
            selectText.setText(selectionMode ? R.string.Cancel : R.string.txt_select);
            deleteSelected.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        });
        deleteSelected.setOnClickListener(v -> {
            // In selection mode the dialog deletes every selected place; the position is unused.
            if (!locationAdapter.hasNoSelection()) {
                locationAdapter.showDeleteDialog(-1);
            }
        });
    }

    /**
     * Refills the same list object so the adapter's reference stays valid; no saved list leaves it
     * empty.
     */
    private void loadAddresses() {
        ArrayList<Address> saved = Preference.getAddressList(this);
        addresses.clear();
        if (saved != null) {
            addresses.addAll(saved);
        }
    }

    private void showResults(ArrayList<Address> found) {
        searchResults.clear();
        searchResults.addAll(found);
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * A geocoding reply ("results" of formatted_address and geometry.location) read the way the
     * reverse geocoding reply is; no hit or an unreadable reply shows no result.
     */
    @Override
    public void onSuccess(RequestType type, String response, String extra) {
        ArrayList<Address> found = new ArrayList<>();
        // Any exception while parsing, such as a reply that is not a JSON object, leaves found
        // empty, so the list is cleared rather than keeping stale hits.
        try {
            Gson gson = new Gson();
            JsonObject reply = gson.fromJson(response, JsonObject.class);
            found.addAll((ArrayList<Address>) gson.fromJson(reply.get("results"), new TypeToken<ArrayList<Address>>() {
            }.getType()));
        } catch (Exception e) {
        }
        showResults(found);
    }

    @Override
    public void onError(RequestType type, int code, String message) {
        // A failed search clears the earlier hits.
        showResults(new ArrayList<Address>());
    }

    /**
     * The saved places changed (added here, or deleted by the adapter): the list is read again.
     */
    @Override
    public void notifyChanged() {
        listChanged = true;
        loadAddresses();
        locationAdapter.notifyDataSetChanged();
    }

    private void returnAddress(String formattedAddress) {
        // Finishes directly, not through onCloseRequested, so it sets the change flag itself.
        Intent data = new Intent().putExtra("KEY_FORMATTED_ADDRESS", formattedAddress);
        if (listChanged) {
            data.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", true);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected synchronized void onCloseRequested() {
        // Without a change no result is set, so the caller gets RESULT_CANCELED and no address.
        if (listChanged) {
            setResult(RESULT_OK, new Intent().putExtra("KEY_ADDRESS_LIST_BE_CHANGED", true));
        }
        super.onCloseRequested();
    }
}
