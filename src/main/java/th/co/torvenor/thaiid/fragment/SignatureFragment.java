/*
 * Lets the user draw a signature for one card, save it as a JPEG in Signature_ThaiId under the
 * public Pictures folder, and record its path on the card through CardDao. newInstance stores the
 * citizen number as an argument. onCreateView reads it, and loadSignature looks up the card,
 * derives the file name from the card id, and either shows the stored image or adds a blank
 * SignatureView to drawLayout. Confirm writes the drawing and its path, Clear wipes the drawing
 * and the stored path, and New also deletes the file and brings back the drawing view. onResume
 * resets the buttons and image from savedPath on each resume.
 */
package th.co.torvenor.thaiid.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import th.co.torvenor.thaiid.Activity.MainActivity;
import th.co.torvenor.thaiid.R;
import th.co.torvenor.thaiid.Model.Card;
import th.co.torvenor.thaiid.View.DialogHelper;
import th.co.torvenor.thaiid.View.SignatureView;
import th.co.torvenor.thaiid.config2.BluetoothPrefs;
import th.co.torvenor.thaiid.database.CardDao;

public class SignatureFragment extends Fragment {

    private SignatureView signatureView;

    private ImageView imageShow;
    private ImageView backButton;
    private ImageView iconView;

    private LinearLayout confirmButton;
    private LinearLayout clearButton;
    private LinearLayout drawLayout;
    private LinearLayout newButton;


    private Card citizenModel;
    private String citizenId;
    /**
     * Path last read from the card, or null. It is set in loadSignature and nulled by New, and
     * onResume branches on it.
     */
    private String savedPath;
    private CardDao database;
    /**
     * Base name of the image file, "s" plus the card id, so id 42 gives s42.jpg. It is empty until
     * loadSignature runs, which must happen before any save or delete.
     */
    String fileName = "";

    public static SignatureFragment newInstance(String citizenId) {
        SignatureFragment fragment = new SignatureFragment();
        Bundle args = new Bundle();

        args.putString("citizen", citizenId);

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
                        R.layout.fragment_signature,
                        container,
                        false
                );
        Bundle args = getArguments();
        // newInstance always sets these arguments; the citizen number selects the card for every
        // database call.
        citizenId = args.getString("citizen");

        setupListeners(view);
        return view;
    }

    private void setupListeners(View v) {

        findViews(v);
        // loadSignature must follow findViews because it adds the drawing view to drawLayout and
        // sets imageShow.
        loadSignature();
        confirmButton.setOnClickListener(confirmClickListener);
        clearButton.setOnClickListener(clearClickListener);
        newButton.setOnClickListener(deleteClickListener);
        iconView.setOnClickListener(emptyClickListener);
        backButton.setOnClickListener(backClickListener);

    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity.navigator.goBack();
        }
    };

    View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The view is removed before addView because a view that already has a parent cannot
            // be added again. When a saved image was shown, the view was never added and
            // removeView leaves drawLayout unchanged.
            drawLayout.removeView(signatureView);
            signatureView.setVisibility(View.VISIBLE);
            imageShow.setVisibility(View.GONE);
            signatureView.clear();
            drawLayout.addView(signatureView);
            confirmButton.setEnabled(true);
            // Clears the stored path and savedPath, so a later onResume stays in drawing mode.
            database.updateLicence(null, citizenId);
            savedPath = null;

            // The file is found by fileName rather than by the stored path, so New deletes the
            // card's own file in the signature folder.
            File fileDelete = new File(getDirectory("Signature_ThaiId/"), fileName + ".jpg");
            if (fileDelete.exists()) {
                if (fileDelete.delete()) {
                    Log.w("file Deleted :", getDirectory("Signature_ThaiId/") + " " + fileName + ".jpg");
                } else {
                    Log.w("file not Deleted :", getDirectory("Signature_ThaiId/") + " " + fileName + ".jpg");
                }
            }

        }
    };

    View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            signatureView.clear();
            // Clears the stored path, but keeps savedPath and the file on disk; only New deletes
            // the file.
            database.updateLicence(null, citizenId);

        }
    };

    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The drawing is shown as a still image in imageShow in place of the drawing view
            // before it is saved.
            Bitmap bitmap = signatureView.getImage();
            signatureView.setVisibility(View.GONE);
            imageShow.setVisibility(View.VISIBLE);
            imageShow.setImageBitmap(bitmap);

            // A null return from a failed write stores no path and counts as a failed update.
            File pathTosave = saveBitmapToFile(bitmap);

            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
            // -1 covers both a failed file write and a -1 from updateLicence, and shows the
            // warning dialog. A result of 0 shows the success toast, and any other value shows
            // nothing.
            int result = pathTosave == null ? -1 : database.updateLicence(pathTosave.getAbsolutePath(), citizenId);

            Log.w(String.valueOf(pathTosave), fileName);


            if (result == -1) {
                DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text), getString(R.string.delete_data_process_has_something_wrong));
            } else if (result == 0) {

                Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();

            }

            // Confirm is disabled whatever the result, until New or an onResume with no saved path
            // enables it again.
            confirmButton.setEnabled(false);
        }
    };

    public void findViews(View v) {
        // Drawing View button
        imageShow = v.findViewById(R.id.imShow);
        confirmButton = v.findViewById(R.id.btnConfirm);
        clearButton = v.findViewById(R.id.btnClear);
        newButton = v.findViewById(R.id.btnNew);
        drawLayout = v.findViewById(R.id.layoutDraw);

        iconView = v.findViewById(R.id.action_bluetooth);
        backButton = v.findViewById(R.id.btnBack);
    }

    public void loadSignature() {

        // The card returned for citizenId is used directly, so a card is expected to exist for
        // that number.
        database = new CardDao(getContext());
        citizenModel = database.getCardByCitizenNumber(citizenId);
        savedPath = citizenModel.getSignaturePath();
        fileName = "s" + citizenModel.getId();

        // A fresh SignatureView is made on each load but added to drawLayout only when no path is
        // stored; New adds it later otherwise.
        signatureView = new SignatureView(getContext());

        if (savedPath != null) {
            File imgFile = new File(citizenModel.getSignaturePath());
            BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bfoOptions);
            View decor = getActivity().getWindow().getDecorView();
            // Scaling uses the decor view's size, which can be 0 before the first layout pass; then,
            // or when the file is gone (null bitmap), the bitmap is shown as decoded.
            Bitmap scaled = bitmap == null || decor.getWidth() == 0 || decor.getHeight() == 0 ? bitmap : Bitmap.createScaledBitmap(bitmap, decor.getWidth(), decor.getHeight(), true);
            // createScaledBitmap stretches to the decor size exactly, without keeping the aspect
            // ratio: a 600×300 file on a 1080×1920 decor becomes 1080×1920.
            imageShow.setImageBitmap(scaled);

        } else {
            imageShow.setVisibility(View.GONE);
            drawLayout.addView(signatureView);
            confirmButton.setEnabled(true);
        }
        // Tints the icon royal blue when the stored Bluetooth status is on.
        if (BluetoothPrefs.getInstance(getContext()).getStatusBluetooth()) {
            iconView.setColorFilter(ContextCompat.getColor(getContext(), R.color.royalblue));
        }

    }

    public File saveBitmapToFile(Bitmap bitmap) {
        FileOutputStream fileOutputStream = null;
        File file;
        try {
            // The file has the same name each time, so a new save replaces the card's earlier
            // image. Null is returned if the stream cannot be opened or writing throws.
            file = new File(getDirectory("Signature_ThaiId/"), fileName + ".jpg");
            // JPEG stores no alpha, so the drawing is first painted over a white canvas to give
            // its transparent areas a white background.
            Bitmap bitmapWithWhiteBackground = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmapWithWhiteBackground);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0f, 0f, null);

            fileOutputStream = new FileOutputStream(file);

            bitmapWithWhiteBackground.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        } catch (FileNotFoundException e) {
            file = null;
            e.printStackTrace();
        } catch (IOException e) {
            file = null;
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream on both success and failure; errors from
            // close are only logged and do not change the returned file.
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    public File getDirectory(String name) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        // mkdirs also returns false when the directory already exists, so the warning is logged in
        // that case too.
        if (!file.mkdirs()) {
            Log.w("Slip", "Directory not created");
        }
        return file;
    }

    @Override
    public void onResume() {
        super
                .onResume();
        // Runs again each resume and reloads from savedPath as read in loadSignature, which New
        // clears but a confirm in this session does not update.
        if (savedPath != null && signatureView != null && imageShow != null && confirmButton != null) {
            File imgFile = new File(citizenModel.getSignaturePath());
            BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bfoOptions);
            View decor = getActivity().getWindow().getDecorView();
            Bitmap scaled = bitmap == null || decor.getWidth() == 0 || decor.getHeight() == 0 ? bitmap : Bitmap.createScaledBitmap(bitmap, decor.getWidth(), decor.getHeight(), true);
            imageShow.setVisibility(View.VISIBLE);
            imageShow.setImageBitmap(scaled);
            // With a saved image, both buttons are disabled, so the drawing cannot change until
            // New is tapped.
            confirmButton.setEnabled(false);
            clearButton.setEnabled(false);
        } else if (savedPath == null && signatureView != null && imageShow != null && confirmButton != null) {
            // With no saved path, the drawing view stays and both buttons are usable.
            imageShow.setVisibility(View.GONE);
            confirmButton.setEnabled(true);
            clearButton.setEnabled(true);
        }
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
        // Declares that this fragment contributes to the options menu.
        setHasOptionsMenu(true);
    }

}
