/*
 * Holds a file's id, path and selection flag, and can be passed between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor use the same field order, and CREATOR
 * rebuilds records through that constructor.
 */
package th.co.torvenor.thaiid.Model;

import android.os.Parcel;
import android.os.Parcelable;

public class FileRecord implements Parcelable {
    private String id;
    private String path;
    private boolean selected;

    /**
     * Leaves id and path null and selected false until the setters run.
     */
    public FileRecord() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order id, path, selected must match the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(path);
        // The flag goes out as a single byte, 1 or 0, and the constructor reads any nonzero byte
        // back as true.
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    protected FileRecord(Parcel in) {
        id = in.readString();
        path = in.readString();
        selected = in.readByte() != 0;
    }

    /**
     * Raw Creator type. createFromParcel and newArray delegate to the two helpers below, which
     * build a record from the parcel or an all-null array of the requested size.
     */
    public static final Creator<FileRecord> CREATOR = new Creator() {
        @Override
        public FileRecord createFromParcel(Parcel source) {
            return createModel(source);
        }

        @Override
        public FileRecord[] newArray(int size) {
            return createModelArray(size);
        }

        public FileRecord createModel(Parcel source) {
            return new FileRecord(source);
        }


        public FileRecord[] createModelArray(int size) {
            return new FileRecord[size];
        }
    };
}
