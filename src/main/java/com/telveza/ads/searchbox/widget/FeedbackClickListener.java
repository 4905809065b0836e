package com.telveza.ads.searchbox.widget;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Starts a mail app on a blank message for feedback on tap of the FEEDBACK button.
 */
final class FeedbackClickListener implements View.OnClickListener {
    final DrawerContentView contentView;

    FeedbackClickListener(DrawerContentView drawerContentView) {
        contentView = drawerContentView;
    }

    @Override
    public final void onClick(View view) {
        // A bare mailto: leaves the recipient empty. startActivity throws
        // ActivityNotFoundException when no app handles it.
        contentView.getContext().startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
    }
}
