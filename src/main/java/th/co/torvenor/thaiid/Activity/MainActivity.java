/*
 * Hosts the app's screens as fragments in one container, starting with a splash screen.
 * pushFragment swaps the screen and keeps the old one on the back stack; replaceFragment swaps it
 * without keeping it. The activity publishes itself and its fragment manager in static fields so
 * screens can navigate, and it starts KilledAppManager after storing the application context. A
 * shared progress overlay is shown and hidden on request. Successful activity results go to
 * whichever fragment fills the container. On destroy it clears the saved Bluetooth status, name
 * and address.
 */
package th.co.torvenor.thaiid.Activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import th.co.torvenor.thaiid.Model.KilledAppManager;
import th.co.torvenor.thaiid.R;
import th.co.torvenor.thaiid.config2.BluetoothPrefs;
import th.co.torvenor.thaiid.fragment.CardReaderFragment;
import th.co.torvenor.thaiid.fragment.SplashFragment;
import th.co.torvenor.thaiid.util.AppContextHolder;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set in onCreate; replaceFragment and goBack both go through this field, so they depend on
     * onCreate having run.
     */
    public static FragmentManager fragmentManager;
    /** The running activity; the screens' Back buttons call its goBack. */
    public static MainActivity navigator;
    public RelativeLayout progressLayout;
    public Button bgProcessButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bgProcessButton = (Button)findViewById(R.id.viewBgProcess);
        progressLayout = (RelativeLayout)findViewById(R.id.viewProgress);

        fragmentManager = getSupportFragmentManager();
        navigator = this;
        // onDestroy and KilledAppManager clear the remembered reader through this context.
        AppContextHolder.getInstance().setContext(getApplicationContext());
        // Started after the context is stored, since the service's onTaskRemoved reads that
        // context from AppContextHolder.
        startService(new Intent(this, KilledAppManager.class));

        // On recreation the fragment manager restores the current screen itself, so the splash
        // screen is added only on a fresh start.
        if(savedInstanceState == null){
            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.containContainer, SplashFragment.newInstance()).commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The back-stack entry lets goBack pop back to this screen. The same slide animations play
     * when the entry is popped.
     */
    public void pushFragment(Fragment fragment){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_right);
        ft.replace(R.id.containContainer, fragment).addToBackStack(null).commit();
    }

    /**
     * Adds no back-stack entry, so Back cannot return to the screen being replaced.
     */
    public void replaceFragment(Fragment fragment){
        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.containContainer, fragment).commit();
    }

    /**
     * Back to the screen before when it is on the back stack (a card opened from the list), else
     * to the card reader.
     */
    public void goBack(){
        if(fragmentManager.getBackStackEntryCount() > 0){
            fragmentManager.popBackStack();
        }else{
            replaceFragment(CardReaderFragment.newInstance());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are dropped here and never reach a fragment. A successful result goes
        // to the fragment that fills the container at that moment.
        if(resultCode == RESULT_OK){
            Fragment frag = getSupportFragmentManager().findFragmentById(R.id.containContainer);
            frag.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The overlay and its background-process button always change visibility together;
     * hideProgress hides both.
     */
    public void showProgress(){
        progressLayout.setVisibility(View.VISIBLE);
        bgProcessButton.setVisibility(View.VISIBLE);
    }

    public void hideProgress(){
        progressLayout.setVisibility(View.GONE);
        bgProcessButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the application context stored in onCreate to forget the remembered reader's
        // status, name and address.
        BluetoothPrefs.getInstance(AppContextHolder.getInstance().getContext()).setStatusBluetooth(false);
        BluetoothPrefs.getInstance(AppContextHolder.getInstance().getContext()).setBluetoothName(null);
        BluetoothPrefs.getInstance(AppContextHolder.getInstance().getContext()).setBluetoothAddress(null);

        BluetoothPrefs.getInstance(this).setStatusBluetooth(false);
    }
}
