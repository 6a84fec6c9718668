/*
 * Manages a grid of photos listed from image_table through ImageDao. The camera button names a new
 * file in the public Pictures folder and hands it to the camera app. When the result comes back
 * through MainActivity, the remembered path is stored and the grid is rebuilt. The trash button
 * removes each marked photo's row and file. Every reload builds a new adapter and hides trash
 * again. trashButton is static so that ImageListAdapter can show it.
 */
package th.co.torvenor.thaiid.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.io.File;

import th.co.torvenor.thaiid.Activity.MainActivity;
import th.co.torvenor.thaiid.Model.FileRecord;
import th.co.torvenor.thaiid.R;
import th.co.torvenor.thaiid.adapter.ImageListAdapter;
import th.co.torvenor.thaiid.database.ImageDao;

/**
 * The captured photos in a grid. The camera app writes each new picture to the file named in the
 * capture intent, and its path goes to image_table; a long press starts selection, and the trash
 * button deletes the marked photos.
 */
public class TakePhotoFragment extends Fragment implements View.OnClickListener {

    /** Shown by ImageListAdapter while photos are selected. */
    public static View trashButton;

    /**
     * The request code must come back unchanged in onActivityResult, which checks for exactly this
     * value.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 2;

    private View backButton;
    private View cameraButton;
    private GridView imageGrid;
    private ImageListAdapter imageAdapter;
    private ImageDao imageStore;
    /** The file the camera app is writing, until its result comes back. */
    private String pendingPhotoPath;

    public static TakePhotoFragment newInstance() {
        TakePhotoFragment fragment = new TakePhotoFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_take_photo, container, false);
        backButton = view.findViewById(R.id.btnBack);
        cameraButton = view.findViewById(R.id.btnCamera);
        // This static field is replaced every time the view is built, so the adapter always
        // reaches the button of the current layout.
        trashButton = view.findViewById(R.id.btnTrash);
        imageGrid = (GridView) view.findViewById(R.id.gridImage);

        backButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        trashButton.setOnClickListener(this);

        // The camera app may still be writing when the fragment is recreated. The path restored
        // here lets onActivityResult still store that photo.
        if (savedInstanceState != null) {
            pendingPhotoPath = savedInstanceState.getString("pendingPhoto");
        }
        imageStore = new ImageDao(getActivity());
        loadImages();
        return view;
    }

    private void loadImages() {
        // A fresh adapter starts with nothing selected, which is why trash is hidden just after.
        imageAdapter = new ImageListAdapter(getActivity(), R.layout.custom_imgae_view, imageStore.getAllImages());
        imageGrid.setAdapter(imageAdapter);
        trashButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            MainActivity.navigator.goBack();
        } else if (v == cameraButton) {
            // The file name is "p" plus the current millisecond count plus ".jpg", so two taps a
            // millisecond or more apart never collide.
            File photo = new File(getPhotoDirectory(), "p" + System.currentTimeMillis() + ".jpg");
            pendingPhotoPath = photo.getAbsolutePath();
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
            // Started through the activity: MainActivity hands the result back to this fragment.
            getActivity().startActivityForResult(capture, REQUEST_IMAGE_CAPTURE);
        } else if (v == trashButton) {
            // Each marked photo loses its database row first and then its file. The grid is then
            // rebuilt from the table, so deleted rows disappear even if a file deletion fails.
            for (FileRecord file : imageAdapter.getSelectedItems()) {
                imageStore.deleteImage(file.getId());
                new File(file.getPath()).delete();
            }
            loadImages();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture, or a result arriving with no remembered path, stores nothing. The
        // path is cleared after insert, so a repeated result cannot add the same photo twice.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK && pendingPhotoPath != null) {
            imageStore.insertImage(pendingPhotoPath);
            pendingPhotoPath = null;
            loadImages();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreateView. The value is null when no capture is pending.
        outState.putString("pendingPhoto", pendingPhotoPath);
    }

    private File getPhotoDirectory() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Photo_ThaiId");
        // mkdirs also returns false when the folder already exists, so this warning appears on
        // every capture after the first one.
        if (!dir.mkdirs()) {
            Log.w("Slip", "Directory not created");
        }
        return dir;
    }
}
