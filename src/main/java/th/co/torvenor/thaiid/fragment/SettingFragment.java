/*
 * Shows and edits the app's stored settings: three reference values, URL forwarding with a GET or
 * POST address, FTP upload details, an image-saving switch and a Bluetooth status tint.
 * onCreateView fetches the four prefs objects. setupListeners then finds the views, fills them
 * from prefs and only afterwards attaches listeners, so the initial setChecked calls fire no
 * change listener. The switches show or hide their sections and reload stored values when turned
 * on, while GET and POST taps change only the on-screen choice held in getMode and postMode.
 * Nothing is written until Save, which stores the screen's values, hides the keyboard, shows a
 * toast and navigates back.
 */
package th.co.torvenor.thaiid.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import th.co.torvenor.thaiid.Activity.MainActivity;
import th.co.torvenor.thaiid.R;
import th.co.torvenor.thaiid.config2.BluetoothPrefs;
import th.co.torvenor.thaiid.config2.FtpPrefs;
import th.co.torvenor.thaiid.config2.ImagePrefs;
import th.co.torvenor.thaiid.config2.ReferencePrefs;
import th.co.torvenor.thaiid.config2.UrlForwardPrefs;

public class SettingFragment extends Fragment {

    private EditText reference1Input;
    private EditText reference2Input;
    private EditText reference3Input;
    private EditText ftpUrlInput;
    private EditText ftpUsernameInput;
    private EditText ftpPasswordInput;
    private EditText ftpDirectoryInput;
    private EditText forwardUrlInput;
    private EditText postUrlInput;

    private Switch urlForwardSwitch;
    private Switch sendToFtpSwitch;
    private Switch saveImageSwitch;

    private ImageView bluetoothButton;
    private ImageView backButton;

    private LinearLayout getLayout;
    private LinearLayout postLayout;
    private LinearLayout getButton;
    private LinearLayout postButton;
    private LinearLayout urlForwardLayout;
    private LinearLayout ftpLayout;
    private LinearLayout saveButton;
    private LinearLayout hideKeyboardLayout;

    private ReferencePrefs referenceSettings;
    private FtpPrefs ftpSettings;
    private UrlForwardPrefs forwardSettings;
    private ImagePrefs imageSettings;

    /**
     * Mirror of the GET/POST selection made on screen. Both start false and are loaded from prefs
     * when forwarding is on at open or is turned on here, so saving without tapping GET or POST
     * keeps the stored choice.
     */
    private boolean postMode;
    private boolean getMode;

    /**
     * Passes an empty arguments bundle, because the screen reads everything from prefs rather than
     * from arguments.
     */
    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater
                .inflate(
                        R.layout.fragment_menu_setting,
                        container,
                        false
                );
        // The four prefs objects fetched here are the ones populateFields reads and
        // saveClickListener writes.
        FragmentActivity context = (FragmentActivity) getActivity();
        referenceSettings = ReferencePrefs.getInstance(context);
        ftpSettings = FtpPrefs.getInstance(context);
        forwardSettings = UrlForwardPrefs.getInstance(context);
        imageSettings = ImagePrefs.getInstance(context);

        setupListeners(view);
        return view;
    }

    private void setupListeners(View v) {
        // Order matters: findViews must assign every view before populateFields touches them.
        // populateFields runs before the switch listeners are attached, so setting the switches
        // from prefs does not trigger urlForwardCheckListener or sendToFtpCheckListener.
        findViews(v);
        populateFields();
        saveButton.setOnClickListener(saveClickListener);

        // Ftp and UrlForward switches
        urlForwardSwitch.setOnCheckedChangeListener(urlForwardCheckListener);
        sendToFtpSwitch.setOnCheckedChangeListener(sendToFtpCheckListener);

        // top menu action
        bluetoothButton.setOnClickListener(bluetoothClickListener);
        backButton.setOnClickListener(backClickListener);
        getButton.setOnClickListener(getClickListener);
        postButton.setOnClickListener(postClickListener);
    }

    private void populateFields() {

        // The switches are set first because the section blocks below branch on isChecked(), which
        // here is the stored status just loaded.
        saveImageSwitch.setChecked(imageSettings.getStatusImage());
        // URL Forward
        urlForwardSwitch.setChecked(forwardSettings.getStatusUrlForward());
        // Ftp upload
        sendToFtpSwitch.setChecked(ftpSettings.getStatusFtp());

        // reference No.
        reference1Input.setText(referenceSettings.getReference1());
        reference2Input.setText(referenceSettings.getReference2());
        reference3Input.setText(referenceSettings.getReference3());

        // Url forward layout
        if (urlForwardSwitch.isChecked()) {
            // Selection comes from prefs, but the enabled state is left as the layout sets it,
            // unlike urlForwardCheckListener, which also disables the button of the stored choice.
            urlForwardLayout.setVisibility(View.VISIBLE);
            getButton.setSelected(forwardSettings.getStatusGet());
            postButton.setSelected(forwardSettings.getStatusPost());

            // Only an exact one-of-two choice switches the GET/POST sections; if both or neither
            // are stored true, getLayout and postLayout keep the visibility the layout file gives
            // them.
            if (forwardSettings.getStatusGet() == true && forwardSettings.getStatusPost() == false) {
                Log.w("get", forwardSettings.getUrlForwardGet());
                getLayout.setVisibility(View.VISIBLE);
                postLayout.setVisibility(View.GONE);
            } else if (forwardSettings.getStatusGet() == false && forwardSettings.getStatusPost() == true) {
                Log.w("post", forwardSettings.getUrlForwardPost());
                postLayout.setVisibility(View.VISIBLE);
                getLayout.setVisibility(View.GONE);

            }

            Log.w("get", forwardSettings.getUrlForwardGet());
            // Both addresses are filled whatever mode is stored, so switching between GET and POST
            // on screen shows the stored address for the other mode.
            forwardUrlInput.setText(forwardSettings.getUrlForwardGet());
            Log.w("post", forwardSettings.getUrlForwardPost());
            postUrlInput.setText(forwardSettings.getUrlForwardPost());

            // Seeds getMode and postMode so Save writes back the stored choice if GET or POST is
            // never tapped. When forwarding is off at open they stay false until the switch is
            // turned on.
            postMode = forwardSettings.getStatusPost();
            getMode = forwardSettings.getStatusGet();
        } else {
            urlForwardLayout.setVisibility(View.GONE);
        }

        // Ftp Uplad layout
        if (sendToFtpSwitch.isChecked()) {
            // FTP fields are filled only when the switch is on; otherwise they stay empty until
            // sendToFtpCheckListener fills them.
            ftpLayout.setVisibility(View.VISIBLE);
            ftpUrlInput.setText(ftpSettings.getUrlFtp());
            ftpUsernameInput.setText(ftpSettings.getUsername());
            ftpPasswordInput.setText(ftpSettings.getPassword());
            ftpDirectoryInput.setText(ftpSettings.getPath());
        } else {
            ftpLayout.setVisibility(View.GONE);
        }

        // Tints the Bluetooth icon royal blue when the stored Bluetooth status is on; otherwise
        // the icon keeps its layout colour.
        if (BluetoothPrefs.getInstance(getContext()).getStatusBluetooth()) {
            bluetoothButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.royalblue));
        }
    }

    /**
     * Disabling the tapped GET button makes a second tap do nothing, and re-enabling POST lets the
     * user switch back; postClickListener mirrors this for POST. The choice lives only in getMode
     * and postMode until Save.
     */
    View.OnClickListener getClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getButton.setEnabled(false);
            postButton.setEnabled(true);
            postButton.setSelected(false);
            getButton.setSelected(true);
            getLayout.setVisibility(View.VISIBLE);
            postLayout.setVisibility(View.GONE);
            getMode = true;
            postMode = false;
            forwardUrlInput.requestFocus();

        }
    };

    View.OnClickListener postClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            postButton.setEnabled(false);
            getButton.setEnabled(true);
            postButton.setSelected(true);
            getButton.setSelected(false);
            getLayout.setVisibility(View.GONE);
            postLayout.setVisibility(View.VISIBLE);
            getMode = false;
            postMode = true;
            postUrlInput.requestFocus();

        }
    };
    /**
     * Leaves without saving, so unsaved edits are dropped, because only saveClickListener writes
     * prefs.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity.navigator.goBack();
        }
    };
    View.OnClickListener bluetoothClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Reads the stored GET/POST state rather than the unsaved on-screen choice, and sets getMode
     * and postMode to it, so Save keeps the stored choice unless GET or POST is tapped.
     */
    CompoundButton.OnCheckedChangeListener urlForwardCheckListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // urlForwardSwitch.isChecked() equals the isChecked argument here, since the listener
            // runs after the state has changed.
            if (urlForwardSwitch.isChecked()) {
                getButton.setSelected(forwardSettings.getStatusGet());
                postButton.setSelected(forwardSettings.getStatusPost());
                // Disables the button of the stored choice, matching what getClickListener and
                // postClickListener do for the chosen one.
                getButton.setEnabled(!forwardSettings.getStatusGet());
                postButton.setEnabled(!forwardSettings.getStatusPost());
                getMode = forwardSettings.getStatusGet();
                postMode = forwardSettings.getStatusPost();

                urlForwardLayout.setVisibility(View.VISIBLE);

                // Both addresses are reloaded, as in populateFields.
                forwardUrlInput.setText(forwardSettings.getUrlForwardGet());
                postUrlInput.setText(forwardSettings.getUrlForwardPost());

            } else {
                // Hiding the section leaves getMode, postMode and the typed addresses as they are;
                // Save does not store them while the switch is off.
                urlForwardLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Refills the FTP fields from stored settings, as populateFields does.
     */
    CompoundButton.OnCheckedChangeListener sendToFtpCheckListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Turning the switch on replaces any text typed earlier in this visit with the stored
            // values.
            if (sendToFtpSwitch.isChecked()) {
                ftpLayout.setVisibility(View.VISIBLE);
                ftpUrlInput.setText(ftpSettings.getUrlFtp());
                ftpUsernameInput.setText(ftpSettings.getUsername());
                ftpPasswordInput.setText(ftpSettings.getPassword());
                ftpDirectoryInput.setText(ftpSettings.getPath());
            } else {
                ftpLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Returning false leaves the touch unconsumed, so the layout still gets its normal touch
     * handling after the keyboard is hidden.
     */
    View.OnTouchListener hideKeyboardTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            hideKeyboard();
            return false;
        }
    };

    private void hideKeyboard() {
        // Hides the soft keyboard for the window that holds hideKeyboardLayout; flags 0 asks for
        // the hide without the implicit-only restriction.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(hideKeyboardLayout.getWindowToken(), 0);
    }

    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //save reference
            String reference1 = reference1Input.getText().toString(),
                    reference2 = reference2Input.getText().toString(),
                    reference3 = reference3Input.getText().toString();

            // The empty and non-empty checks together store each reference exactly as typed,
            // without trimming. For example, a field holding one space is not empty and is stored
            // as one space.
            if (reference1.matches("")) {
                referenceSettings.setReference1("");
            }
            if (reference2.matches("")) {
                referenceSettings.setReference2("");
            }
            if (reference3.matches("")) {
                referenceSettings.setReference3("");
            }

            if (!reference1.matches("")) {
                referenceSettings.setReference1(reference1);
            }
            if (!reference2.matches("")) {
                referenceSettings.setReference2(reference2);
            }
            if (!reference3.matches("")) {
                referenceSettings.setReference3(reference3);
            }
            //save url forward

            forwardSettings.setStatusUrlForward(urlForwardSwitch.isChecked());
            // The on/off status is always stored, but the mode and addresses only while forwarding
            // is on, so turning it off keeps the earlier GET/POST choice and addresses in prefs.
            // Addresses are trimmed, so " abc " is stored as "abc".
            if (urlForwardSwitch.isChecked()) {
                forwardSettings.setStatusGet(getMode);
                forwardSettings.setStatusPost(postMode);
                forwardSettings.setUrlForwardGet(forwardUrlInput.getText().toString().trim());
                forwardSettings.setUrlForwardPost(postUrlInput.getText().toString().trim());


            }


            //save ftp upload


            ftpSettings.setStatusFtp(sendToFtpSwitch.isChecked());
            // As with forwarding, FTP details already in prefs are kept while the switch is off;
            // unlike the addresses, these values are stored untrimmed.
            if (sendToFtpSwitch.isChecked()) {

                ftpSettings.setUrlFtp(ftpUrlInput.getText().toString());
                ftpSettings.setUsername(ftpUsernameInput.getText().toString());
                ftpSettings.setPassword(ftpPasswordInput.getText().toString());
                ftpSettings.setPath(ftpDirectoryInput.getText().toString());
            }
            //save image option
            imageSettings.setStatusImage(saveImageSwitch.isChecked());
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(saveButton.getWindowToken(), 0);
            // The keyboard is hidden before leaving; with the toast and the navigation back, every
            // Save closes the screen.
            Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();
            MainActivity.navigator.goBack();
        }
    };

    private void findViews(View v) {

        // ftp
        ftpUrlInput = v.findViewById(R.id.etUrlFtp);
        ftpUsernameInput = v.findViewById(R.id.etUsername);
        ftpPasswordInput = v.findViewById(R.id.etPassword);
        ftpDirectoryInput = v.findViewById(R.id.etDirectory);
        //url forward
        forwardUrlInput = v.findViewById(R.id.etUrlForward);
        postUrlInput = v.findViewById(R.id.etUrlPost);

        urlForwardSwitch = v.findViewById(R.id.urlFroward);
        sendToFtpSwitch = v.findViewById(R.id.sendToFTP);

        urlForwardLayout = v.findViewById(R.id.layoutUrlfroward);
        ftpLayout = v.findViewById(R.id.layoutFtpUplad);

        saveButton = v.findViewById(R.id.btnSave);
        // reference
        reference1Input = v.findViewById(R.id.etReference1);
        reference2Input = v.findViewById(R.id.etReference2);
        reference3Input = v.findViewById(R.id.etReference3);

        // touching this layout hides the keyboard
        hideKeyboardLayout = v.findViewById(R.id.linearHideKeyboard);

        saveImageSwitch = v.findViewById(R.id.switctSaveImage);

        hideKeyboardLayout.setOnTouchListener(hideKeyboardTouchListener);

        // top menu
        bluetoothButton = v.findViewById(R.id.action_bluetooth);
        backButton = v.findViewById(R.id.btnBack);
        getButton = v.findViewById(R.id.action_get_btn);
        postButton = v.findViewById(R.id.action_post_btn);

        getLayout = v.findViewById(R.id.layoutGet);
        postLayout = v.findViewById(R.id.layoutPost);

    }

    @Override
    public void onResume() {
        super
                .onResume();
    }

    @Override
    public void onStart() {
        super
                .onStart();
    }

    @Override
    public void onStop() {
        super
                .onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super
                .onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super
                .onActivityCreated(savedInstanceState);
    }
}
