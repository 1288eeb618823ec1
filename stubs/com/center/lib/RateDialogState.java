// Stand-in for the maker's in-house rate library (com.center.lib, not served by any registry): whether
// the rate dialog has been closed, set by com.lib.rate.RateHelper and reset by the caller.
package com.center.lib;

public final class RateDialogState {

    private static volatile boolean dismissed;

    private RateDialogState() {
    }

    public static boolean isDismissed() {
        return dismissed;
    }

    public static void setDismissed(boolean value) {
        dismissed = value;
    }
}
