/*
 * A NetworkCallback that records each success body and each error code in the order they arrive,
 * plus the RequestType of the latest call, so the network tests can assert on them.
 */
package dranedex.weatherapp.liveforecast.free.network;

import java.util.ArrayList;
import java.util.List;

class RecordingCallback implements NetworkCallback {

    final List<String> successes = new ArrayList<>();
    final List<Integer> errors = new ArrayList<>();
    RequestType lastType;

    @Override
    public void onSuccess(RequestType type, String response, String extra) {
        lastType = type;
        successes.add(response);
    }

    @Override
    public void onError(RequestType type, int code, String message) {
        lastType = type;
        errors.add(code);
    }

    boolean answered() {
        return !successes.isEmpty() || !errors.isEmpty();
    }
}
