/*
 * Writes rows into the recordings table through RecordProvider's content URI. clear empties the
 * table. insertFiles rebuilds rows from files on disk, reading each duration with
 * MediaMetadataRetriever. insertRecording writes a single row and is also what AudioRecorder calls
 * with its measured length. The column names written here must match those that
 * Recording.fromCursor reads.
 */
package app.library;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.cylatix.soundrecorder.contentprovider.RecordProvider;

import java.io.File;
import java.io.IOException;

/**
 * Fills the recordings library from files, through RecordProvider.
 */
public class LibraryScanner {

    private final Context context;

    public LibraryScanner(Context context) {
        this.context = context;
    }

    /**
     * Deletes every row of the library.
     */
    public void clear() {
        // A null selection matches every row.
        context.getContentResolver().delete(RecordProvider.CONTENT_URI, null, null);
    }

    /**
     * Adds one row per file, with the duration read from the file and its last-modified time.
     */
    public void insertFiles(File[] files) {
        // The array must not be null, and FileUtils.listFiles returns null when a folder cannot be
        // listed.
        for (File file : files) {
            insertRecording(file, readDuration(file), file.lastModified());
        }
    }

    public void insertRecording(File file, int length, long timeAdded) {
        ContentValues values = new ContentValues();
        values.put("recording_name", file.getName());
        values.put("file_path", file.getAbsolutePath());
        values.put("length", length);
        values.put("time_added", timeAdded);
        context.getContentResolver().insert(RecordProvider.CONTENT_URI, values);
    }

    /**
     * @return the duration in ms, or 0 when the file cannot be read
     */
    private static int readDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata value is a decimal count of milliseconds, for example "3000" becomes
            // 3000; an unparsable value throws NumberFormatException, which the catch below turns
            // into 0.
            return duration != null ? Integer.parseInt(duration) : 0;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // Runs on every path, including the early returns, so the retriever is always
                // freed.
                retriever.release();
            } catch (IOException ignored) {
                // nothing left to free
            }
        }
    }
}
