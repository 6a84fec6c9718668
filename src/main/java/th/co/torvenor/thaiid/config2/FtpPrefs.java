/*
 * Keeps FTP settings (an enabled flag, server URL, username, password and path) as single keys in
 * the app's default SharedPreferences, reached through one shared instance. getInstance stores the
 * context statically, and each accessor reads the default preferences again from it, so that call
 * must come first. Setters use apply(), which updates the in-memory values at once and writes them
 * to disk in the background.
 */
package th.co.torvenor.thaiid.config2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class FtpPrefs {

    private static Context appContext;
    private static FtpPrefs instance;
    private SharedPreferences preferences = null;

    /**
     * The context is overwritten on every call, not only the first, so the instance always works
     * with the last context passed in.
     */
    public static FtpPrefs getInstance(Context context) {
        appContext = context;
        if (instance == null)
            instance = new FtpPrefs();

        return instance;
    }

    public boolean getStatusFtp(){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return preferences.getBoolean("statusftp",false);
    }

    public void setStatusFtp(boolean status){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        preferences.edit().putBoolean("statusftp",status).apply();
    }

    public String getUrlFtp(){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return preferences.getString("urlftp",null);
    }

    public void setUrlFtp(String urlFtp){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        preferences.edit().putString("urlftp",urlFtp).apply();
    }

    /**
     * The keys username, password and path are generic names in the shared default file, so any
     * other code that writes the same key changes these values too.
     */
    public String getUsername(){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return preferences.getString("username",null);
    }

    public void setUsername(String username){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        preferences.edit().putString("username",username).apply();
    }

    public String getPassword(){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return preferences.getString("password",null);
    }

    public void setPassword(String password){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        preferences.edit().putString("password",password).apply();
    }

    public String getPath(){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return preferences.getString("path",null);
    }

    public void setPath(String path){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        preferences.edit().putString("path",path).apply();
    }
}
