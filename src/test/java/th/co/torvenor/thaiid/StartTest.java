package th.co.torvenor.thaiid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


import th.co.torvenor.thaiid.Activity.MainActivity;
import th.co.torvenor.thaiid.fragment.CardReaderFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashPassesToTheCardReaderWithConnect() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.containContainer) instanceof CardReaderFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgConnectBluetooth).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnScanCard).getVisibility());
    }
}
