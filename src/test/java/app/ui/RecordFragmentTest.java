/*
 * Robolectric tests of the record tab in MainActivity, driven through TestSupport helpers. They
 * check that a record-then-stop cycle swaps the button icon, hides and shows the status text,
 * toggles keep-screen-on and leaves one row in the provider and one item in the list. They also
 * check that leaving the activity mid-recording still saves, and that a start failure shows a
 * toast and returns the screen to idle.
 */
package app.ui;

import static com.cylatix.soundrecorder.TestSupport.idle;
import static com.cylatix.soundrecorder.TestSupport.idleFor;
import static com.cylatix.soundrecorder.TestSupport.launch;
import static com.cylatix.soundrecorder.TestSupport.page;
import static com.cylatix.soundrecorder.TestSupport.rows;
import static com.cylatix.soundrecorder.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import com.cylatix.soundrecorder.R;
import com.cylatix.soundrecorder.activities.MainActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.audio.AudioRecorder;
import app.util.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class RecordFragmentTest {

    private static boolean screenKeptOn(MainActivity activity) {
        // Reads the keep-screen-on bit from the window's flags.
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static int icon(FloatingActionButton button) {
        // Recovers the drawable resource id through Robolectric's shadow, so the icon can be
        // compared with R.drawable values.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recordButtonRecordsAndListsTheRecording() {
        MainActivity activity = launch();
        View root = page(activity, 0).requireView();
        FloatingActionButton button = root.findViewById(R.id.btnRecord);
        View status = root.findViewById(R.id.recording_status_text);

        button.performClick();
        assertTrue(AudioRecorder.getInstance(activity).isRecording());
        assertEquals(R.drawable.ic_stop, icon(button));
        assertEquals(View.INVISIBLE, status.getVisibility());
        assertTrue(screenKeptOn(activity));
        // Advances the clock by 1500 ms, so the measured length checked below is at least 1500.
        idleFor(1500);

        button.performClick();
        // Runs posted main-thread work so the row insert and the list refresh have happened before
        // the checks.
        idle();
        assertFalse(AudioRecorder.getInstance(activity).isRecording());
        assertEquals(R.drawable.ic_mic_white_36dp, icon(button));
        assertEquals(View.VISIBLE, status.getVisibility());
        assertFalse(screenKeptOn(activity));
        try (Cursor cursor = rows(activity)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getCount());
            String path = cursor.getString(cursor.getColumnIndex("file_path"));
            // The file must sit directly in the configured save folder.
            assertEquals(new File(AppPrefs.getSavePath(activity)), new File(path).getParentFile());
            assertTrue(path.endsWith(".aac"));
            assertTrue(cursor.getInt(cursor.getColumnIndex("length")) >= 1500);
        }
        // Page 1 is the list tab, which must have picked up the new row.
        RecyclerView list = page(activity, 1).requireView().findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void leavingWhileRecordingSavesTheRecording() {
        // The controller is kept so the test can drive pause, stop and destroy itself.
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        page(activity, 0).requireView().findViewById(R.id.btnRecord).performClick();
        idleFor(1500);
        // the row saved on the way out is announced after the list has closed its cursor
        controller.pause().stop().destroy();
        // Runs the work posted during teardown before the row is counted.
        idle();
        try (Cursor cursor = rows(activity)) {
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void recordingThatCannotStartShowsErrorAndResets() throws Exception {
        MainActivity activity = launch();
        // A regular file where a folder is expected makes mkdirs fail for the path inside it, so
        // startRecording takes its error path.
        File blocker = new File(activity.getFilesDir(), "not_a_folder");
        assertTrue(blocker.createNewFile());
        AppPrefs.setSavePath(activity, new File(blocker, "recordings").getPath());
        View root = page(activity, 0).requireView();
        FloatingActionButton button = root.findViewById(R.id.btnRecord);

        button.performClick();
        // Needed because the error listeners are told through a posted message, not during the
        // click.
        idle();
        assertFalse(AudioRecorder.getInstance(activity).isRecording());
        // The error toast must be the last one shown.
        assertEquals(activity.getString(R.string.toast_record_error), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_mic_white_36dp, icon(button));
        assertEquals(View.VISIBLE, root.findViewById(R.id.recording_status_text).getVisibility());
        assertFalse(screenKeptOn(activity));
    }
}
