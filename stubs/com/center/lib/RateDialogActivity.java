// Stand-in for the maker's in-house rate library (com.center.lib, not served by any registry). The
// stand-in shows its rate prompt as a dialog over the calling activity (com.lib.rate.RateHelper),
// so this class only names the preference file and key of the launch counter.
package com.center.lib;

public final class RateDialogActivity {

    public static final String PREFS_NAME = "com.center.lib.rate_dialog";
    public static final String KEY_COUNT = "launch_count";

    private RateDialogActivity() {
    }
}
