/*
 * Saves a string under the given key in the app's default shared preferences, and apply writes it
 * in the background without blocking the caller.
 */
package th.co.torvenor.thaiid.Activity;

import android.app.Activity;
import android.preference.PreferenceManager;

public class PreferenceUtil {
    public static void saveStringPreference(Activity activity, String key, String val){
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(key, val).apply();
    }
}
