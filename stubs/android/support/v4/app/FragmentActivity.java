/*
 * Stand-in for the support library's FragmentActivity, which is not served here: a framework
 * Activity whose support fragment manager hands on to the framework's own.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        // Returns a new wrapper on each call, unlike the support library, which gives the same
        // manager each time.
        return new FragmentManager(getFragmentManager());
    }
}
