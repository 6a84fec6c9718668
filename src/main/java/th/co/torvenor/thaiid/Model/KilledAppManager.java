/*
 * A started background service whose only work is in onTaskRemoved. When the app's task is
 * removed, it clears the stored Bluetooth status, name and address and then stops itself. It reads
 * the application context that MainActivity stores.
 */
package th.co.torvenor.thaiid.Model;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import th.co.torvenor.thaiid.config2.BluetoothPrefs;
import th.co.torvenor.thaiid.util.AppContextHolder;

public class KilledAppManager extends Service {

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, so the removal
        // hook stays in place.
        return START_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.w("AppExit", "====APP KILLED true====");
        BluetoothPrefs.getInstance(AppContextHolder.getInstance().getContext()).setStatusBluetooth(false);
        BluetoothPrefs.getInstance(AppContextHolder.getInstance().getContext()).setBluetoothName(null);
        BluetoothPrefs.getInstance(AppContextHolder.getInstance().getContext()).setBluetoothAddress(null);

        try {
            stopService(new Intent(getApplication(), this.getClass()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // onTaskRemoved exists from API 14 onward, so the super call is guarded for older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            super.onTaskRemoved(rootIntent);
        }
    }

}
