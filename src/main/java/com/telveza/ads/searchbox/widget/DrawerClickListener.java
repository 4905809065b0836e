/*
 * Click handler that toggles the drawer unless it is locked, animating the change or switching at
 * once depending on the drawer's animateOnClick flag.
 */
package com.telveza.ads.searchbox.widget;

import android.view.View;

final class DrawerClickListener implements View.OnClickListener {

    DrawerClickListener(AdDrawer adDrawer) {
        super();
        this.drawer = adDrawer;
    }

    @Override
    public final void onClick(View view) {
        if (!drawer.locked) {
            if (drawer.animateOnClick) {
                drawer.animateToggle();
            } else {
                drawer.toggle();
            }
        }
    }

    final AdDrawer drawer;
}
