package com.calvotor.ultimate.mortal.kombat.el.activities;

import com.calvotor.ultimate.mortal.kombat.el.preferences.EmulatorPreferences;

/**
 * Reloads the saved settings and hands them to the emulator; queued to run on the emulator view's thread.
 */
final class EmulatorEventRunnable implements Runnable {
    private final EmuActivity activity;

    EmulatorEventRunnable(EmuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Load must run first: apply hands the static fields to the core, so without it the core
        // would get stale values.
        EmulatorPreferences.load(activity);
        EmulatorPreferences.apply(activity, activity.getApplicationContext());
    }
}
