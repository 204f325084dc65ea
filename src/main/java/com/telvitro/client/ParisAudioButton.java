package com.telvitro.client;

import android.content.Context;
import android.widget.Button;

/** Plays the UI click sound before performing the click. */
final class ParisAudioButton extends Button {

    ParisAudioButton(Context context) {
        super(context);
    }

    @Override
    public boolean performClick() {
        // The sound is requested before any click listener runs, so it starts before the
        // listener's own work.
        MuMainNativeActivity.parisUiClick();
        return super.performClick();
    }
}
