package com.telveza.ads.searchbox.widget;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the market page of the host app's own package on tap of the RATE US button.
 */
final class RateClickListener implements View.OnClickListener {
    final DrawerContentView contentView;

    RateClickListener(DrawerContentView drawerContentView) {
        contentView = drawerContentView;
    }

    @Override
    public final void onClick(View view) {
        contentView.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + contentView.getContext().getPackageName())));
    }
}
