/*
 * Single Robolectric test of Recording: one MatrixCursor row is read by fromCursor and written to
 * a Parcel, then recreated through CREATOR, and every getter is checked on the copy.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    @Test
    public void readsRowByColumnNameAndSurvivesAParcel() {
        MatrixCursor cursor = new MatrixCursor(
                new String[]{"time_added", "length", "file_path", "recording_name", "_id"});
        cursor.addRow(new Object[]{1_700_000_000_000L, 125000, "/music/my.memo.aac", "my.memo.aac", 9L});
        cursor.moveToFirst();
        Parcel parcel = Parcel.obtain();
        Recording.fromCursor(cursor).writeToParcel(parcel, 0);
        // Rewinding is needed before reading, since writing left the position at the end of the
        // data.
        parcel.setDataPosition(0);
        Recording recording = Recording.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(9L, recording.getId());
        assertEquals("my.memo.aac", recording.getName());
        // Only the last extension is removed: "my.memo.aac" gives "my.memo".
        assertEquals("my.memo", recording.getBaseName());
        assertEquals("/music/my.memo.aac", recording.getFilePath());
        assertEquals(125000, recording.getLength());
        assertEquals(1_700_000_000_000L, recording.getTimeAdded());
    }
}
