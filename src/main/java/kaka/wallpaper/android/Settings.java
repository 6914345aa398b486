/*
 * Reads and writes the app's default shared preferences, either by plain key or by string-resource
 * key, with defaults that can also come from resources. The resource-keyed getters resolve the key
 * through App.string. getFloat and getInt parse the stored string because numbers are stored as
 * text. Writes use apply, so the next read sees them at once.
 */
package kaka.wallpaper.android;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the app's default SharedPreferences. The settings screen stores lists and
 * text as strings, so getFloat and getInt parse the stored string.
 */
public class Settings {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.context());
    }

    public static float get(String key, float defValue) {
        return prefs().getFloat(key, defValue);
    }

    public static boolean get(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static String get(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void set(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    public static void set(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void set(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static String getString(int key, int defValue) {
        return get(App.string(key), App.string(defValue));
    }

    public static boolean getBoolean(int key, int defValue) {
        return get(App.string(key), App.resources().getBoolean(defValue));
    }

    public static float getFloat(int key, int defValue) {
        // A stored value that is not a number throws NumberFormatException; a stored "0.75" gives
        // 0.75f.
        return Float.parseFloat(getString(key, defValue));
    }

    public static int getInt(int key, int defValue) {
        // The integer default becomes a string so that a missing key and a stored one go through
        // the same parse: a default resource of 5 gives "5", then 5.
        return Integer.parseInt(get(App.string(key), String.valueOf(App.resources().getInteger(defValue))));
    }

    /**
     * Returns true at the first resource string that equals key; with no ids or a null key it
     * returns false.
     */
    public static boolean keyAnyOf(String key, int... ids) {
        for (int id : ids) {
            if (App.string(id).equals(key)) {
                return true;
            }
        }
        return false;
    }

    public static void addOnPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs().registerOnSharedPreferenceChangeListener(listener);
    }
}
