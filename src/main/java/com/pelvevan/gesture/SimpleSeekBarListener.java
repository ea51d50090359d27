package com.pelvevan.gesture;

import android.widget.SeekBar;

public abstract class SimpleSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    protected abstract void onSeekValue(int progress, boolean fromUser);

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the user's changes are forwarded, with true; false marks the final value when
        // tracking stops.
        if (fromUser)
            onSeekValue(progress, true);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        onSeekValue(seekBar.getProgress(), false);
    }
}
