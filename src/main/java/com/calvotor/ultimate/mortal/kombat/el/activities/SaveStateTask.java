package com.calvotor.ultimate.mortal.kombat.el.activities;

import java.util.TimerTask;

/**
 * Runs after a state save and shows the interstitial on the activity's UI thread.
 */
final class SaveStateTask extends TimerTask {
    private final EmuActivity activity;

    SaveStateTask(EmuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // TimerTask runs on the timer's own thread, and the interstitial touches views, so it is
        // posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showInterstitial();
            }
        });
    }
}
