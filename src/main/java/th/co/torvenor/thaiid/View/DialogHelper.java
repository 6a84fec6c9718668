package th.co.torvenor.thaiid.View;

import android.app.Activity;
import android.app.AlertDialog;

import th.co.torvenor.thaiid.R;

public class DialogHelper {

    /**
     * A warning with a title, a message and an OK button that closes it. Every id (the callers'
     * dialog number) shows the same dialog.
     */
    public static void showDialog(int id, Activity activity, String title, String message) {
        // A null click listener still closes the dialog on OK. The activity must still be showing
        // when this runs.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.ok_btn_en), null)
                .show();
    }
}
