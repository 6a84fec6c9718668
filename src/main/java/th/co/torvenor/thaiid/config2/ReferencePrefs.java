/*
 * Stores three independent reference strings under the keys reference1 to reference3 in the app's
 * default SharedPreferences, behind one shared instance. getInstance saves the context in a static
 * field that each accessor uses to fetch the preferences afresh, so it must run first, and every
 * call replaces that context.
 */
package th.co.torvenor.thaiid.config2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ReferencePrefs {

    private static Context appContext;
    private static ReferencePrefs instance;
    private SharedPreferences preferences = null;

    public static ReferencePrefs getInstance(Context context) {
        appContext = context;
        if (instance == null)
            instance = new ReferencePrefs();

        return instance;
    }

    public String getReference1(){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Returns null until a value is set; writing null through the setter removes the key, so
        // the getter returns null again.
        return preferences.getString("reference1", null);
    }

    public void setReference1(String refere1){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        // apply() updates memory at once and saves to disk in the background.
        preferences.edit().putString("reference1", refere1).apply();
    }

    public String getReference2(){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return preferences.getString("reference2", null);
    }

    public void setReference2(String refere2){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        preferences.edit().putString("reference2", refere2).apply();
    }

    public String getReference3(){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return preferences.getString("reference3", null);
    }

    public void setReference3(String refere3){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        preferences.edit().putString("reference3", refere3).apply();
    }
}
