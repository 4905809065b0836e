package com.telveza.ads.core.ormma;

import android.content.Context;
import android.view.WindowManager;

import com.telveza.ads.core.model.Ad;
import com.telveza.ads.core.provider.AdRequest;
import com.telveza.ads.core.widget.RichMediaWebView;

import java.util.Locale;

/**
 * ORMMA bridge of one RichMediaWebView: keeps the view state and passes state, size, orientation and
 * keyboard changes to the page's ormma object.
 */
public class OrmmaInterface {
    private final RichMediaWebView view;
    private final AdRequest<Ad> adInfo;
    private ViewState viewState = ViewState.DEFAULT;
    private boolean keyboardVisible;

    public OrmmaInterface(final RichMediaWebView view, final AdRequest<Ad> adInfo) {
        this.view = view;
        this.adInfo = adInfo;
    }

    public final AdRequest<Ad> getAdInfo() {
        return adInfo;
    }

    public final ViewState getViewState() {
        return viewState;
    }

    /**
     * Sends the whole current state; called again after new markup is loaded.
     */
    public final void initialize() {
        // Example payload:
        // state:'default',size:{width:320,height:50},orientation:0,keyboardState:false. Locale.US
        // keeps the lowercased state name the same on every device locale.
        fireChange("state:'" + viewState.name().toLowerCase(Locale.US) + "'," + size() + ",orientation:" + orientation()
                + ",keyboardState:" + keyboardVisible);
    }

    public final void setKeyboardVisible(final boolean visible) {
        // Only a real change is sent, so repeated calls with the same value fire nothing.
        if (keyboardVisible != visible) {
            keyboardVisible = visible;
            fireChange("keyboardState:" + visible);
        }
    }

    public final void onOrientationChanged() {
        fireChange("orientation:" + orientation());
    }

    public final void onSizeChanged() {
        fireChange(size());
    }

    // Size in dp, as the ad's own size is given.
    private String size() {
        final float density = view.getResources().getDisplayMetrics().density;
        // Example: a view 720 px wide at density 2.0 reports width 360; rounding keeps the values
        // whole.
        return "size:{width:" + Math.round(view.getWidth() / density) + ",height:" + Math.round(view.getHeight() / density) + "}";
    }

    // Display rotation in degrees: 0, 90, 180 or 270.
    private int orientation() {
        final WindowManager manager = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        // getRotation returns 0 to 3 for the four quarter turns, so multiplying by 90 gives
        // degrees.
        return manager.getDefaultDisplay().getRotation() * 90;
    }

    private void fireChange(final String properties) {
        // The guard makes the call do nothing on a page with no ormma object or no
        // fireChangeEvent.
        view.loadUrl("javascript:window.ormma&&ormma.fireChangeEvent&&ormma.fireChangeEvent({" + properties + "})");
    }
}
