/*
 * Stores a Bluetooth on/off flag, a saved device name and a saved device address in the app's
 * default SharedPreferences, reached through one shared instance. getInstance records the given
 * context in a static field that every getter and setter reads, so it must be called before them.
 * Each accessor then fetches the default preferences again and reads or writes a single key.
 */
package th.co.torvenor.thaiid.config2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BluetoothPrefs {

    private static Context appContext;
    private static BluetoothPrefs instance;
    private SharedPreferences preferences = null;

    /**
     * Every call replaces the stored context, even when the instance already exists, so all later
     * reads and writes use the context from the most recent call.
     */
    public static BluetoothPrefs getInstance(Context context) {
        appContext = context;
        if (instance == null)
            instance = new BluetoothPrefs();

        return instance;
    }

    public boolean getStatusBluetooth(){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return preferences.getBoolean("statusBluetooth",false);
    }

    public void setStatusBluetooth(boolean status){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        preferences.edit().putBoolean("statusBluetooth",status).apply();
    }

    public String getBluetoothName(){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return preferences.getString("bluetoothName",null);
    }

    public void setBluetoothName(String bluetoothName){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        preferences.edit().putString("bluetoothName",bluetoothName).apply();
    }
    
    public String getBluetoothAddress(){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return preferences.getString("bluetoothAddress",null);
    }

    public void setBluetoothAddress(String bluetoothAddress){
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        preferences.edit().putString("bluetoothAddress",bluetoothAddress).apply();
    }
    
}
