/*
 * Interface through which the lock-screen on/off state is reported along with a key.
 */
package dranedex.weatherapp.liveforecast.free.weather;

/**
 * Told when the lock screen is switched on or off, to show the matching lock icon.
 */
public interface LockListener {
    void updateLockIcon(boolean locked, String key);
}
