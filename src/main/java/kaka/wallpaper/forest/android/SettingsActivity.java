package kaka.wallpaper.forest.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import kaka.wallpaper.forest.R;

/**
 * The wallpaper's settings: the weather settings that Weather reads and the way into the location
 * screen.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each preference on this screen comes from this resource; its keys are the pk_ strings
        // that Settings is read with.
        addPreferencesFromResource(R.xml.preferences);
    }
}
