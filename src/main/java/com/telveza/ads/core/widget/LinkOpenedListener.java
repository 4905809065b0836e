/*
 * Callback with no arguments; MraidInterstitialAdapter implements it to report a click.
 */
package com.telveza.ads.core.widget;

public interface LinkOpenedListener {

    void onLinkOpened();
}
