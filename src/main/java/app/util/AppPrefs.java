/*
 * Reads and writes the app's settings in the default SharedPreferences. Keys come from string
 * resources, so they match the ones the settings screen writes. Every method fetches the
 * preferences again, and no state is kept here.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import com.cylatix.soundrecorder.R;

/**
 * The app's settings, kept in the default shared preferences that the settings screen writes.
 */
public final class AppPrefs {

    private AppPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isDarkTheme(Context context) {
        // Defaults to false until the setting has been stored.
        return prefs(context).getBoolean(context.getString(R.string.pref_use_dark_theme_key), false);
    }

    public static boolean isHighQuality(Context context) {
        return prefs(context).getBoolean(context.getString(R.string.pref_high_quality_key), false);
    }

    /**
     * @return the recordings folder, by default the app's own external music folder
     */
    public static String getSavePath(Context context) {
        // A null result means the folder was never chosen, and the method then falls back to the
        // app-specific external music folder.
        String path = prefs(context).getString(context.getString(R.string.pref_change_folder_key), null);
        return path != null ? path
                : context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    public static void setSavePath(Context context, String path) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getSavePath call right after it already sees the new path.
        prefs(context).edit().putString(context.getString(R.string.pref_change_folder_key), path).apply();
    }

    public static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences keeps listeners only weakly, so the caller must hold its own reference
        // for callbacks to keep arriving.
        prefs(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs(context).unregisterOnSharedPreferenceChangeListener(listener);
    }
}
