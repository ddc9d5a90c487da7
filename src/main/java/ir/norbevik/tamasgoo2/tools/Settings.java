/*
 * Wraps the default SharedPreferences of the application context in static getters and setters, so
 * every class shares one store.
 */
package ir.norbevik.tamasgoo2.tools;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ir.norbevik.tamasgoo2.activities.AppController;

/**
 * Reads and writes the app's default SharedPreferences.
 */
public class Settings {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppController.getContext());
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void setBoolean(String key, boolean value) {
        // commit writes to disk before returning, so a value is stored by the time the setter
        // returns.
        prefs().edit().putBoolean(key, value).commit();
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static void setInt(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    public static long getlong(String key, long def) {
        return prefs().getLong(key, def);
    }

    public static void setLong(String key, long value) {
        prefs().edit().putLong(key, value).commit();
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void setString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }
}
