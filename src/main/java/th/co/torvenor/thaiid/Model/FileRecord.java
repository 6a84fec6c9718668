package th.co.torvenor.thaiid.Model;

import android.os.Parcel;
import android.os.Parcelable;

public class FileRecord implements Parcelable {
    private String key;
    private String value;
    private boolean enabled;

    public FileRecord() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * No file descriptors in the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order key, value, enabled must match the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
        // The boolean goes as a byte; on read any nonzero byte is true.
        dest.writeByte((byte) (enabled ? 1 : 0));
    }

    protected FileRecord(Parcel in) {
        key = in.readString();
        value = in.readString();
        enabled = in.readByte() != 0;
    }

    /**
     * Parcelable requires this static CREATOR to rebuild records and arrays from a parcel.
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


        // Array slots start as null.
        public FileRecord[] createModelArray(int size) {
            return new FileRecord[size];
        }
    };
}
