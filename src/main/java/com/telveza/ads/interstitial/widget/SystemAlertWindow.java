/*
 * FrameLayout subclass that cannot be created: both constructors call the superclass and then
 * throw UnsupportedOperationException, so creating it from code or from a layout fails.
 */
package com.telveza.ads.interstitial.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SystemAlertWindow extends FrameLayout {

    public SystemAlertWindow(Context context) {
        super(context);
        throw new UnsupportedOperationException();
    }

    public SystemAlertWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        throw new UnsupportedOperationException();
    }
}
