/*
 * Robolectric tests of app start-up and of forgetting the chosen reader. The first test lets the
 * splash run out, then checks that the reader screen shows Connect and hides Scan. The second
 * stores a reader in BluetoothPrefs and checks that it is cleared twice: once when the activity is
 * destroyed, and once when KilledAppManager sees the task removed.
 */
package th.co.torvenor.thaiid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


import th.co.torvenor.thaiid.Activity.MainActivity;
import th.co.torvenor.thaiid.Model.KilledAppManager;
import th.co.torvenor.thaiid.config2.BluetoothPrefs;
import th.co.torvenor.thaiid.fragment.CardReaderFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashPassesToTheCardReaderWithConnect() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Four seconds of looper time let the splash's delayed switch to CardReaderFragment run.
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.containContainer) instanceof CardReaderFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgConnectBluetooth).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnScanCard).getVisibility());
    }

    @Test
    public void closingTheAppOrRemovingItsTaskForgetsTheReader() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        BluetoothPrefs prefs = BluetoothPrefs.getInstance(controller.get());
        remember(prefs);
        // Running the full shutdown alone must clear the stored reader.
        controller.pause().stop().destroy();
        assertForgotten(prefs);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new start launches KilledAppManager, and its intent is used to build that service
        // below.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(KilledAppManager.class.getName(), started.getComponent().getClassName());
        remember(prefs);
        // onTaskRemoved is called directly, as the system does when the app is swiped from
        // recents.
        Robolectric.buildService(KilledAppManager.class, started).create().get().onTaskRemoved(new Intent());
        assertForgotten(prefs);
    }

    private static void remember(BluetoothPrefs prefs) {
        // Status on, a name, and an address: every field that assertForgotten expects cleared.
        prefs.setStatusBluetooth(true);
        prefs.setBluetoothName("ThaiID Reader");
        prefs.setBluetoothAddress("00:11:22:33:44:55");
    }

    private static void assertForgotten(BluetoothPrefs prefs) {
        assertFalse(prefs.getStatusBluetooth());
        assertNull(prefs.getBluetoothName());
        assertNull(prefs.getBluetoothAddress());
    }
}
