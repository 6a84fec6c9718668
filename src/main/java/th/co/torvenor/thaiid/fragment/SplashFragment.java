/*
 * Shows a splash layout and, three seconds after each resume, replaces itself with
 * CardReaderFragment through MainActivity. The Handler and Runnable are built in onCreateView,
 * onResume schedules the run, and onStop cancels any pending run. Leaving before the delay
 * therefore skips the switch, and returning restarts the full three-second wait.
 */
package th.co.torvenor.thaiid.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import th.co.torvenor.thaiid.Activity.MainActivity;
import th.co.torvenor.thaiid.R;
import th.co.torvenor.thaiid.util.ThaiIdUtils;

public class SplashFragment extends Fragment {

    private Handler handler;
    private Runnable navigateRunnable;

    public static SplashFragment newInstance() {
        SplashFragment fragment = new SplashFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initState(savedInstanceState);
        if (savedInstanceState != null) {
            restoreFromBundle(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_splash, container, false);
        setupView(view, savedInstanceState);
        return view;
    }

    private void initState(Bundle savedInstanceState) {

    }

    private void setupView(View v, Bundle savedInstanceState) {
        initTimer();
    }

    private void initTimer() {
        ThaiIdUtils.debugLog("runnable", "step 1");
        // new Handler() binds to the current thread's Looper, the main thread here, so run
        // executes on the UI thread.
        handler = new Handler();
        navigateRunnable = new Runnable() {
            @Override
            public void run() {
                // getActivity() is cast to MainActivity, so this fragment must be hosted by
                // MainActivity.
                MainActivity ctx = (MainActivity) getActivity();
                ctx.replaceFragment(CardReaderFragment.newInstance());
                // After switching, run posts itself again 3000 ms later; removeCallbacks in onStop
                // also removes that pending post.
                handler.postDelayed(navigateRunnable, 3000L);
            }
        };

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    private void restoreFromBundle(Bundle savedInstanceState) {

    }

    @Override
    public void onResume() {
        super
                .onResume();
        // navigateRunnable is null only if onCreateView has not run; the check also covers
        // handler, since initTimer sets both together.
        if (navigateRunnable != null) {
            handler.postDelayed(navigateRunnable, 3000L);
        }
    }

    @Override
    public void onStop() {
        super
                .onStop();
        if (navigateRunnable != null) {
            handler.removeCallbacks(navigateRunnable);
        }
    }
}
