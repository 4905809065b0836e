package com.calvotor.ultimate.mortal.kombat.el.activities;

import android.content.DialogInterface;

/**
 * Checks the external storage again when Retry is pressed in the storage error dialog.
 */
final class RetryListener implements DialogInterface.OnClickListener {
    private final EmuActivity activity;

    RetryListener(EmuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any click runs the storage check again; the dialog and button are ignored.
        activity.prepareStorage();
    }
}
