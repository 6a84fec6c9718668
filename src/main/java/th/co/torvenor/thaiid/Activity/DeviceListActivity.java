/*
 * Hosts the device list screen. It sets the result to cancelled at the start, keeps its fragment
 * manager in a static field, and puts a DeviceListFragment into the container only on a first
 * creation.
 */
package th.co.torvenor.thaiid.Activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import th.co.torvenor.thaiid.R;
import th.co.torvenor.thaiid.fragment.DeviceListFragment;

public class DeviceListActivity extends AppCompatActivity {
    public static FragmentManager fragmentManager;
    public static String deviceAddressKey = "device_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        // The caller gets RESULT_CANCELED unless a later setResult call replaces it before the
        // activity finishes.
        this.setResult(RESULT_CANCELED);

        fragmentManager = getSupportFragmentManager();

        // A recreated activity already has its fragment restored, so adding another here would
        // stack a duplicate.
        if(savedInstanceState == null){
            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.containContainer, DeviceListFragment.newInstance()).commit();
        }
    }
}
