package com.calvotor.ultimate.mortal.kombat.el.activities;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Finishes the activity when Exit is pressed in the storage error dialog.
 */
final class ExitListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    ExitListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog and button arguments are ignored; any click finishes the activity.
        activity.finish();
    }
}
