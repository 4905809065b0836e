/*
 * Grid tap handler that fetches the tapped AdItem from the adapter and passes it to a new
 * AppLaunchThread, which reads contentView and context back from this listener.
 */
package com.telveza.ads.searchbox.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.telveza.ads.core.model.AdItem;

final class ItemClickListener implements AdapterView.OnItemClickListener {
    ItemClickListener(DrawerContentView contentView, Context context) {
        this.contentView = contentView;
        this.context = context;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        AdItem adItem = (AdItem) adapterView.getItemAtPosition(position);
        // Each tap starts its own thread to keep network work off the UI thread, so repeated taps
        // run separate launches.
        new AppLaunchThread(this, adItem).start();
    }

    final DrawerContentView contentView;
    final Context context;

}
