/*
 * Single-method callback through which a result is handed back as a string.
 */
package com.calvotor.ultimate.mortal.kombat.emulator.callback;

public interface ResultCallback {
    void onResult(String data);
}
