/*
 * Click handler for the Google ad view that calls notifyClicked on the owning GoogleAdViewAdapter
 * for every click, whichever view was clicked.
 */
package com.telveza.ads.banners.model;

import android.view.View;

final class AdClickListener implements View.OnClickListener {
    final GoogleAdViewAdapter adapter;

    AdClickListener(final GoogleAdViewAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public final void onClick(final View view) {
        this.adapter.notifyClicked();
    }

}
