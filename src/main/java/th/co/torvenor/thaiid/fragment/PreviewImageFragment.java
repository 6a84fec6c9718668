/*
 * Shows the picture file of the FileRecord passed through newInstance in a ZoomableImageView. The
 * record travels as a Parcelable argument, so it survives the fragment being recreated.
 */
package th.co.torvenor.thaiid.fragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import th.co.torvenor.thaiid.Model.FileRecord;
import th.co.torvenor.thaiid.R;
import th.co.torvenor.thaiid.View.ZoomableImageView;

/**
 * One captured photo full screen, with pinch zoom; Back returns to the grid.
 */
public class PreviewImageFragment extends Fragment {

    public static PreviewImageFragment newInstance(FileRecord file) {
        PreviewImageFragment fragment = new PreviewImageFragment();
        Bundle args = new Bundle();
        args.putParcelable("file", file);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview_image, container, false);
        FileRecord file = getArguments().getParcelable("file");
        ZoomableImageView imageView = (ZoomableImageView) view.findViewById(R.id.imPreview);
        // The full file is decoded at its own size. If the file is missing or cannot be decoded,
        // decodeFile gives null and the view stays empty.
        imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        return view;
    }
}
