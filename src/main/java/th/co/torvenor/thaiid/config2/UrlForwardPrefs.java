/*
 * Persists the settings for forwarding to a URL: a master flag, separate flags for GET and POST,
 * and a URL for each method, all kept as keys in the app's default SharedPreferences. One shared
 * instance is handed out; getInstance records the context statically, replacing it on each call,
 * and must run before any accessor, each of which fetches the default preferences again. Each flag
 * and URL is saved on its own, and no setter checks or changes another key.
 */
package th.co.torvenor.thaiid.config2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UrlForwardPrefs {

    private static Context appContext;
    private static UrlForwardPrefs instance;
    private SharedPreferences preferences = null;

    public static UrlForwardPrefs getInstance(Context context) {
        appContext = context;
        if (instance == null)
            instance = new UrlForwardPrefs();

        return instance;
    }

    public boolean getStatusUrlForward() {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        // All three flags read false until set, and both URLs read null.
        return preferences.getBoolean("statusurlforward", false);
    }

    public void setStatusUrlForward(boolean statusUrl) {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        preferences.edit().putBoolean("statusurlforward", statusUrl).apply();
    }

    public boolean getStatusGet() {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return preferences.getBoolean("statusget", false);
    }

    public void setStatusGet(boolean statusGet) {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        preferences.edit().putBoolean("statusget", statusGet).apply();
    }

    public boolean getStatusPost() {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return preferences.getBoolean("statuspost", false);
    }

    public void setStatusPost(boolean statusPost) {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        preferences.edit().putBoolean("statuspost", statusPost).apply();
    }

    public String getUrlForwardGet() {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return preferences.getString("urlforwardget", null);
    }

    public void setUrlForwardGet(String urlForwardGet) {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Writes go through apply(), so getters see the new value immediately while the disk write
        // finishes later.
        preferences.edit().putString("urlforwardget", urlForwardGet).apply();
    }

    public String getUrlForwardPost() {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return preferences.getString("urlforwardpost", null);
    }

    public void setUrlForwardPost(String urlForwardPost) {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        preferences.edit().putString("urlforwardpost", urlForwardPost).apply();
    }
}
