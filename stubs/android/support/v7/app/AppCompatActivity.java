/*
 * Stand-in for the support library's AppCompatActivity, which is not served here: a plain
 * framework activity with the support fragment manager.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
