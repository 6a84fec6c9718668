/*
 * Holds one image on/off flag in the app's default SharedPreferences behind a shared instance
 * whose context is replaced on each getInstance call. That call must come before the accessors,
 * which fetch the preferences again each time.
 */
package th.co.torvenor.thaiid.config2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ImagePrefs {

    private static Context appContext;
    private static ImagePrefs instance;
    private SharedPreferences preferences = null;

    public static ImagePrefs getInstance(Context context) {
        appContext = context;
        if (instance == null)
            instance = new ImagePrefs();

        return instance;
    }

    public boolean getStatusImage(){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Reads false until a value has been set.
        return preferences.getBoolean("statusImage",false);
    }

    public void setStatusImage(boolean status){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        preferences.edit().putBoolean("statusImage",status).apply();
    }

}
