/*
 * A SeekBar running from 0 to 100 that reports an unlock only when the thumb is let go at the very
 * end. It registers itself as its own change listener in the constructor. Because a SeekBar holds
 * a single change listener, setting another one from outside would replace this one and unlocking
 * would stop. The only outside hook is setOnUnlockListener.
 */
package dranedex.weatherapp.liveforecast.free.weather;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Slide to unlock: the thumb dragged to the end unlocks; let go earlier, it springs back.
 */
public class UnlockBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface UnlockListener {
        void onUnlock();
    }

    private UnlockListener unlockListener;

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
        setOnSeekBarChangeListener(this);
    }

    public void setOnUnlockListener(UnlockListener unlockListener) {
        this.unlockListener = unlockListener;
    }

    public void reset() {
        setProgress(0);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Only the exact maximum counts, so a thumb let go at 99 of 100 does not unlock. With no
        // listener set, nothing is reported, but the bar still resets.
        if (getProgress() == getMax() && unlockListener != null) {
            unlockListener.onUnlock();
        }
        // The reset runs after an unlock as well, so the bar is back at 0 the next time it is
        // shown.
        reset();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }
}
