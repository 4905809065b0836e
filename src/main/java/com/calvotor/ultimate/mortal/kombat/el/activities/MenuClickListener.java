package com.calvotor.ultimate.mortal.kombat.el.activities;

import android.app.Activity;
import android.view.View;

/**
 * Opens the activity's options menu when the menu icon is clicked.
 */
final class MenuClickListener implements View.OnClickListener {
    private final Activity activity;

    MenuClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Any click opens the menu; the clicked view is not checked.
        activity.openOptionsMenu();
    }
}
