/*
 * Reads and writes string settings in the default SharedPreferences, so any Context of the app
 * sees the same values under the same key.
 */
package info.iso8583.nfcreader;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * String settings kept in the app's SharedPreferences.
 */
public class PreferenceStore {
    /**
     * A missing key reads "".
     */
    public static String getString(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    /**
     * A null value leaves the key unset.
     */
    public static void putString(Context context, String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getString right after this already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
