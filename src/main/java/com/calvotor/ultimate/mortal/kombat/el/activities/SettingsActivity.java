/*
 * Shows one checkbox per emulator setting, filled from the stored preferences, and writes every
 * toggle back at once. onCreate loads the values before binding the boxes, and each change sets
 * the matching static field and then saves all four.
 */
package com.calvotor.ultimate.mortal.kombat.el.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.calvotor.ultimate.mortal.kombat.el.R;
import com.calvotor.ultimate.mortal.kombat.el.preferences.EmulatorPreferences;

/**
 * Edits the emulator settings (audio, autosave, Game Genie, default input); each change is saved at once.
 */
public class SettingsActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        // Must run before the binds so each box starts from the stored value rather than from the
        // field defaults.
        EmulatorPreferences.load(this);
        bind(R.id.audio, EmulatorPreferences.audio);
        bind(R.id.enableAutosave, EmulatorPreferences.enableAutosave);
        bind(R.id.useGameGenie, EmulatorPreferences.useGameGenie);
        bind(R.id.useDefaultInput, EmulatorPreferences.useDefaultInput);
    }

    private void bind(int id, boolean checked) {
        CheckBox box = (CheckBox) findViewById(id);
        // The box is checked before the listener is attached, so filling the boxes does not fire
        // onCheckedChanged and save.
        box.setChecked(checked);
        box.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (button.getId()) {
        case R.id.audio:
            EmulatorPreferences.audio = checked;
            break;
        case R.id.enableAutosave:
            EmulatorPreferences.enableAutosave = checked;
            break;
        case R.id.useGameGenie:
            EmulatorPreferences.useGameGenie = checked;
            break;
        // Any box not matched above lands here; only the four bound boxes use this listener, so
        // this is useDefaultInput.
        default:
            EmulatorPreferences.useDefaultInput = checked;
            break;
        }
        // Saves all four fields, not just the one that changed.
        EmulatorPreferences.save(this);
    }
}
