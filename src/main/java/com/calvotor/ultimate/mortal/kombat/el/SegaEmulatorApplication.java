/*
 * Application subclass that adds nothing beyond the platform's default startup work.
 */
package com.calvotor.ultimate.mortal.kombat.el;

import android.app.Application;

public class SegaEmulatorApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
