/*
 * Robolectric tests of the list tab in MainActivity, using rows inserted directly into the
 * provider and small WAV files written into the save folder. They cover newest-first order and
 * formatting, following provider deletes, and playback in PlaybackDialogFragment with seeking and
 * close. They also cover the row popup menu's Delete, Rename and Share actions, checking the file
 * on disk, the provider row, the list and the toasts.
 */
package app.ui;

import static com.cylatix.soundrecorder.TestSupport.clickPopupItem;
import static com.cylatix.soundrecorder.TestSupport.idle;
import static com.cylatix.soundrecorder.TestSupport.idleFor;
import static com.cylatix.soundrecorder.TestSupport.insertRow;
import static com.cylatix.soundrecorder.TestSupport.launch;
import static com.cylatix.soundrecorder.TestSupport.page;
import static com.cylatix.soundrecorder.TestSupport.rows;
import static com.cylatix.soundrecorder.TestSupport.waitFor;
import static com.cylatix.soundrecorder.TestSupport.writeWav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cylatix.soundrecorder.R;
import com.cylatix.soundrecorder.activities.MainActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.util.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class RecordListFragmentTest {

    private MainActivity activity;
    private RecyclerView list;
    private File saveDir;

    /**
     * Every test starts here: launch the activity, resolve the save folder from the preferences
     * and find the list on page 1.
     */
    private void open() {
        activity = launch();
        saveDir = new File(AppPrefs.getSavePath(activity));
        list = page(activity, 1).requireView().findViewById(R.id.recyclerView);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so a short
        // idle lets pending layout run first.
        idleFor(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Opens the first row's popup menu and picks the item whose title matches.
     */
    private void menu(String item) {
        row(0).findViewById(R.id.ib_popup_menu).performClick();
        idle();
        clickPopupItem(activity, item);
    }

    /** Opens the tab with one recording, memo.aac, in the save folder. */
    private File openWithMemo() throws Exception {
        open();
        // A 100 ms WAV file named memo.aac, with a row of length 100 and time added 1.
        File file = writeWav(new File(saveDir, "memo.aac"), 100);
        insertRow(activity, file, 100, 1);
        idle();
        return file;
    }

    private String onlyRowPath() {
        try (Cursor cursor = rows(activity)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex("file_path"));
        }
    }

    @Test
    public void listShowsNewestFirstAndFollowsProvider() throws Exception {
        open();
        // A fixed time keeps the expected date text the same on every run.
        long time = 1_700_000_000_000L;
        insertRow(activity, new File(saveDir, "old.aac"), 5000, time);
        // 125000 ms is 2 min 5 s, shown as "02:05"; the later time added puts this row first.
        Uri newest = insertRow(activity, new File(saveDir, "new.aac"), 125000, time + 60000);
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("new.aac", text(row(0), R.id.file_name_text));
        assertEquals("02:05", text(row(0), R.id.file_length_text));
        assertEquals(DateUtils.formatDateTime(activity, time + 60000, DateUtils.FORMAT_NUMERIC_DATE
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME),
                text(row(0), R.id.file_date_added_text));
        assertEquals("old.aac", text(row(1), R.id.file_name_text));

        // Deletes through the provider with no UI action, so the list must follow provider changes
        // by itself.
        activity.getContentResolver().delete(newest, null, null);
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("old.aac", text(row(0), R.id.file_name_text));
    }

    @Test
    public void tapPlaysRecordingAndCloseReleasesPlayer() throws Exception {
        open();
        // The row's length is 0, so the dialog shows 00:00 until the player reports the real 3000
        // ms duration.
        insertRow(activity, writeWav(new File(saveDir, "tone.wav"), 3000), 0, 1);
        idle();
        row(0).findViewById(R.id.card_view).performClick();
        idle();
        PlaybackDialogFragment playback = (PlaybackDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PlaybackDialogFragment.class.getName());
        AlertDialog dialog = (AlertDialog) playback.getDialog();
        View view = dialog.getWindow().getDecorView();
        assertEquals("tone.wav", text(view, R.id.file_name_text_view));
        assertEquals("00:00", text(view, R.id.file_length_text_view));

        FloatingActionButton play = view.findViewById(R.id.fab_play);
        SeekBar seekBar = view.findViewById(R.id.seekbar);
        play.performClick();
        // The seek bar's maximum is set from the player's duration once playback has started.
        waitFor(() -> seekBar.getMax() == 3000);
        assertEquals("00:03", text(view, R.id.file_length_text_view));
        assertEquals(R.drawable.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        // a drag seeks the player and the time follows the bar; at the end the bar follows the
        // player back to the start
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        // A drop at 1500 ms shows "00:01", since the text counts whole seconds.
        seekBar.setProgress(1500);
        drag.onStopTrackingTouch(seekBar);
        assertEquals("00:01", text(view, R.id.current_progress_text_view));
        // Playback runs to the end, after which the bar returns to 0 and the button goes back to
        // play.
        waitFor(() -> seekBar.getProgress() == 0);
        assertEquals("00:00", text(view, R.id.current_progress_text_view));
        assertEquals(R.drawable.ic_play_arrow, shadowOf(play.getDrawable()).getCreatedFromResId());

        dialog.findViewById(R.id.btn_close).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Close must dismiss the dialog and remove its fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(PlaybackDialogFragment.class.getName()));
    }

    @Test
    public void deleteAsksAndRemovesFileAndRowOnYesOnly() throws Exception {
        File file = openWithMemo();

        menu("Delete");
        // No must keep both the file and the row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(file.exists());
        assertEquals(1, list.getAdapter().getItemCount());

        menu("Delete");
        // Yes must remove the file and the row and name the file in a toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(file.exists());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("memo.aac deleted", ShadowToast.getTextOfLatestToast());
    }

    private void rename(String name) {
        menu("Rename");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.new_name);
        // The input starts with the name without its extension.
        assertEquals("memo", input.getText().toString());
        input.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void renameMovesFileAndUpdatesRow() throws Exception {
        File file = openWithMemo();
        writeWav(new File(saveDir, "taken.aac"), 100);

        // A blank name leaves the row unchanged.
        rename("  ");
        assertEquals(file.getAbsolutePath(), onlyRowPath());
        // ".aac" is added to the typed name, and "taken.aac" already exists, so the rename is
        // refused and the file stays.
        rename("taken");
        assertEquals("taken.aac already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(file.exists());
        assertEquals(file.getAbsolutePath(), onlyRowPath());

        // A free name moves the file and updates the row's path and the shown name.
        rename("voice");
        File renamed = new File(saveDir, "voice.aac");
        assertFalse(file.exists());
        assertTrue(renamed.exists());
        assertEquals(renamed.getPath(), onlyRowPath());
        assertEquals("voice.aac", text(row(0), R.id.file_name_text));
    }

    @Test
    public void shareSendsFileThroughFileProvider() throws Exception {
        File file = openWithMemo();

        menu("Share");
        // Share opens a chooser that wraps the ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mp4", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is sent as a content URI from the app's FileProvider authority, whose path ends
        // with the file name.
        assertEquals("content", uri.getScheme());
        assertEquals("com.cylatix.soundrecorder.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/memo.aac"));
    }
}
