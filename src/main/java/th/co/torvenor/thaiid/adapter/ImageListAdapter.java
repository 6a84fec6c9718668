/*
 * Shows stored photo records as image buttons, each with a label that reads "Delete" when the
 * record is marked. Selection mode is one flag shared by every row. A long press outside that mode
 * marks the pressed item and shows the trash button; taps inside the mode toggle items, and the
 * mode ends when the last item is unmarked. Outside selection mode a tap opens a preview fragment
 * for the item. Listeners find their record through the button tag, which getView rebinds, while
 * the marks live on the FileRecord objects and so outlast recycled rows.
 */
package th.co.torvenor.thaiid.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import th.co.torvenor.thaiid.Activity.MainActivity;
import th.co.torvenor.thaiid.R;
import th.co.torvenor.thaiid.Model.FileRecord;
import th.co.torvenor.thaiid.fragment.PreviewImageFragment;
import th.co.torvenor.thaiid.fragment.TakePhotoFragment;

public class ImageListAdapter extends ArrayAdapter<FileRecord> {
    private List<FileRecord> items = new ArrayList<FileRecord>();
    /**
     * Set for the whole adapter, not per row; both listeners read it, a long press sets it, and
     * the tap handler clears it once nothing is selected.
     */
    boolean selectionMode = false;

    private class ImageViewHolder {

        ImageView imageView;
        TextView label;
        Button button;
    }

    public ImageListAdapter(Context context, int textViewResourceId,
                            List<FileRecord> items) {
        super(context, textViewResourceId, items);
        this.items.addAll(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Final so that listeners created with this row can update this row's label; listeners are
        // made only when a row is new, so the holder always belongs to the view they sit on.
        final ImageViewHolder holder;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.custom_imgae_view, null);

            holder = new ImageViewHolder();
            holder.button = (Button) convertView.findViewById(R.id.btnShowImage);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imShow);
            holder.label = (TextView) convertView.findViewById(R.id.tvShow);
            convertView.setTag(holder);

            holder.button.setOnClickListener( new View.OnClickListener() {
                public void onClick(final View v) {
                    Button btn = (Button) v;
                    FileRecord file = (FileRecord) btn.getTag();
                    // In selection mode a tap flips the record's selected flag and mirrors it on
                    // the label.
                    if(selectionMode){
                        Log.w("Onclick", "OnClick");
                        if(file != null){
                            if(file.isSelected()){
                                file.setSelected(false);
                                holder.label.setText("");
                                holder.label.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                            }else if (!file.isSelected()){
                                file.setSelected(true);
                                holder.label.setText("Delete");
                                holder.label.setBackgroundColor(getContext().getResources().getColor(R.color.gray_alpha));
                            }
                        }
                        // Rescans every record after each toggle; once none is selected, the trash
                        // button is hidden and taps open previews again.
                        if(getSelectedItems().size()<=0){
                            TakePhotoFragment.trashButton.setVisibility(View.GONE);
                            selectionMode = false;
                        }
                    }
                    else{
                        // Replaces the content container with the preview and adds it to the back
                        // stack, so Back returns to this list.
                        MainActivity.fragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).replace(R.id.containContainer, PreviewImageFragment.newInstance(file)).addToBackStack(null).commit();
                    }

                }

            });

            holder.button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Only a long press outside selection mode marks its item and starts the mode.
                    // Returning false later leaves the press unconsumed, so the platform may
                    // deliver it as an ordinary click, which toggles the item.
                    if(!selectionMode){
                        Button btn = (Button) v;
                        FileRecord file = (FileRecord) btn.getTag();
                        if(file != null){
                            if(file.isSelected()){
                                file.setSelected(false);
                                holder.label.setText("");
                                holder.label.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                            }else if (!file.isSelected()){
                                file.setSelected(true);
                                holder.label.setText("Delete");
                                holder.label.setBackgroundColor(getContext().getResources().getColor(R.color.gray_alpha));
                            }
                        }


                        Log.w("OnLongClick", "OnLongClick");
                        TakePhotoFragment.trashButton.setVisibility(View.VISIBLE);
                        selectionMode = true;
                        return true;
                    }
                    return false;
                }

            });

        } else {

            holder = (ImageViewHolder) convertView.getTag();

        }

        FileRecord file = items.get(position);

        // Set value to View Item
        Bitmap bmp;
        // getPath() must not be null here; the literal text "null" picks the bundled profile
        // drawable.
        if(file.getPath().equals("null")){
            bmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_profile);
        }else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            bmp = BitmapFactory.decodeFile(file.getPath(), options);
        }

        holder.imageView.setImageBitmap(bmp);
        // The tag and the Delete mark must follow the bind so they match the record now shown.
        holder.button.setTag(file);
        holder.label.setText(file.isSelected() ? "Delete" : "");
        holder.label.setBackgroundColor(getContext().getResources().getColor(file.isSelected() ? R.color.gray_alpha : android.R.color.transparent));

        return convertView;

    }

    /**
     * Returns the marked records in list order, or an empty list; the tap handler uses its size to
     * decide when selection mode ends.
     */
    public List<FileRecord> getSelectedItems() {
        List<FileRecord> returnList = new ArrayList<FileRecord>();

        for(int i = 0; i < items.size(); i++) {
            FileRecord file =  items.get(i);
            if(file.isSelected()) {
                returnList.add(file);
            }
        }
        return returnList;
    }
}
