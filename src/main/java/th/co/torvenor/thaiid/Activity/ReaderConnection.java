package th.co.torvenor.thaiid.Activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class ReaderConnection {

    /**
     * Readies Bluetooth just before the reader at address is opened: a running device discovery
     * slows a new connection down, so it is stopped.
     */
    public static void prepare(Activity activity, String name, String address) {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // Either lookup can come back null on a device without Bluetooth; then there is no
        // discovery to stop.
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }
}
