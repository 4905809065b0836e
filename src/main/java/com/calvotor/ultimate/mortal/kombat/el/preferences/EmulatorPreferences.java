/*
 * Holds the four emulator settings as shared static fields: load fills them from the default
 * shared preferences, save writes them back, and apply passes them to the emulator core by name.
 * All three methods lock on the class, while the fields themselves are public and SettingsActivity
 * writes them directly.
 */
package com.calvotor.ultimate.mortal.kombat.el.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.droidhits.genesisdroid.Emulator;

/**
 * The emulator settings, kept in the default shared preferences under their own names and handed to the emulator core.
 */
public final class EmulatorPreferences {
    public static boolean audio = true;
    public static boolean enableAutosave;
    public static boolean useGameGenie;
    public static boolean useDefaultInput;

    private EmulatorPreferences() {
    }

    public static synchronized void load(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // These defaults match the field initializers, audio on and the rest off, so a first run
        // sees the same values before and after load.
        audio = prefs.getBoolean("audio", true);
        enableAutosave = prefs.getBoolean("enableAutosave", false);
        useGameGenie = prefs.getBoolean("useGameGenie", false);
        useDefaultInput = prefs.getBoolean("useDefaultInput", false);
    }

    /** Hands the loaded values to the emulator core. */
    public static synchronized void apply(Activity activity, Context context) {
        Emulator.setOption("audio", audio);
        Emulator.setOption("enableAutosave", enableAutosave);
        Emulator.setOption("useGameGenie", useGameGenie);
        Emulator.setOption("useDefaultInput", useDefaultInput);
    }

    public static synchronized void save(Context context) {
        // commit writes synchronously on the calling thread, and every field is written each time.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("audio", audio)
                .putBoolean("enableAutosave", enableAutosave)
                .putBoolean("useGameGenie", useGameGenie)
                .putBoolean("useDefaultInput", useDefaultInput)
                .commit();
    }
}
