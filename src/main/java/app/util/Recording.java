/*
 * Holds one library row as a fixed value. It is built either from a cursor row or from a Parcel
 * when passed between screens. writeToParcel and CREATOR must handle the five fields in the same
 * order: id, name, path, length, time added.
 */
package app.util;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the saved_recordings table, passed between screens as a Parcelable.
 */
public class Recording implements Parcelable {

    public static final Creator<Recording> CREATOR = new Creator<Recording>() {
        @Override
        public Recording createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads run in the order
            // writeToParcel wrote the fields.
            return new Recording(in.readLong(), in.readString(), in.readString(), in.readInt(), in.readLong());
        }

        @Override
        public Recording[] newArray(int size) {
            return new Recording[size];
        }
    };

    private final long id;
    private final String name;
    private final String filePath;
    private final int length;
    private final long timeAdded;

    private Recording(long id, String name, String filePath, int length, long timeAdded) {
        this.id = id;
        this.name = name;
        this.filePath = filePath;
        this.length = length;
        this.timeAdded = timeAdded;
    }

    /**
     * Reads the cursor's current row by column name.
     */
    public static Recording fromCursor(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so the
        // cursor must include all five columns.
        return new Recording(
                cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("recording_name")),
                cursor.getString(cursor.getColumnIndexOrThrow("file_path")),
                cursor.getInt(cursor.getColumnIndexOrThrow("length")),
                cursor.getLong(cursor.getColumnIndexOrThrow("time_added")));
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * @return the length in ms
     */
    public int getLength() {
        return length;
    }

    /**
     * @return the time the recording was added, in ms since the epoch
     */
    public long getTimeAdded() {
        return timeAdded;
    }

    /**
     * @return the name without its extension, e.g. "memo" for "memo.aac"
     */
    public String getBaseName() {
        int dot = name.lastIndexOf('.');
        // A dot at index 0 is not treated as an extension, so ".aac" stays whole; "a.b.aac"
        // becomes "a.b", and a name with no dot is returned as is.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    @Override
    public int describeContents() {
        // No flags, since none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(filePath);
        dest.writeInt(length);
        dest.writeLong(timeAdded);
    }
}
