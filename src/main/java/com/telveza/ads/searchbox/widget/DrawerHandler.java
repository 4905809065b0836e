/*
 * Handler bound to the creating thread's looper that runs one AdDrawer.doAnimation step for
 * message code 1000 and ignores every other code.
 */
package com.telveza.ads.searchbox.widget;

import android.os.Handler;
import android.os.Message;

final class DrawerHandler extends Handler {
    DrawerHandler(AdDrawer adDrawer) {
        super();
        this.drawer = adDrawer;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 1000:
                AdDrawer.doAnimation(drawer);
                return;
            default:
                return;
        }
    }

    final AdDrawer drawer;
}
