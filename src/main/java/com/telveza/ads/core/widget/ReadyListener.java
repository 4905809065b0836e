package com.telveza.ads.core.widget;

public interface ReadyListener {

    void onReady();
}
