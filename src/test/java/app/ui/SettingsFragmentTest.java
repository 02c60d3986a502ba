/*
 * Robolectric tests that drive the settings tab of MainActivity through its preferences. They
 * cover reloading the library from the save folder, the about entry, the dark theme switch, the
 * disabling of settings while recording, and moving the save folder through the folder chooser
 * dialog. Each test first calls open(), which launches the app and shows tab 2 and fills the
 * activity and settings fields that pref, click and rowNames read. Work that finishes off the main
 * thread is awaited through waitFor, usually on the text of the latest toast.
 */
package app.ui;

import static com.cylatix.soundrecorder.TestSupport.findList;
import static com.cylatix.soundrecorder.TestSupport.idle;
import static com.cylatix.soundrecorder.TestSupport.insertRow;
import static com.cylatix.soundrecorder.TestSupport.launch;
import static com.cylatix.soundrecorder.TestSupport.page;
import static com.cylatix.soundrecorder.TestSupport.rows;
import static com.cylatix.soundrecorder.TestSupport.waitFor;
import static com.cylatix.soundrecorder.TestSupport.writeWav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;

import com.cylatix.soundrecorder.R;
import com.cylatix.soundrecorder.activities.MainActivity;
import com.cylatix.soundrecorder.contentprovider.RecordProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.audio.AudioRecorder;
import app.util.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Set by open(); the helpers below read these fields, so every test must call open() before
     * using them.
     */
    private MainActivity activity;
    private SettingsFragment settings;

    private void open() {
        activity = launch();
        settings = page(activity, 2);
    }

    /**
     * findPreference gives null for a key the screen lacks, so a mistyped key surfaces as a
     * NullPointerException in click or in the assertions.
     */
    private Preference pref(String key) {
        return settings.findPreference(key);
    }

    private void click(String key) {
        pref(key).performClick();
        // The paused main looper runs posted work such as dialogs and toasts only when idled, so
        // this makes the click's effects visible to the next assertion.
        idle();
    }

    /**
     * Names come in the order of TestSupport.rows, newest time_added first; the try closes the
     * cursor even when reading fails.
     */
    private List<String> rowNames() {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = rows(activity)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndex("recording_name")));
            }
        }
        return names;
    }

    @Test
    public void reloadRebuildsLibraryFromSaveFolder() throws Exception {
        open();
        File dir = new File(AppPrefs.getSavePath(activity));
        File first = writeWav(new File(dir, "a.wav"), 100);
        writeWav(new File(dir, "b.wav"), 100);
        // Only a.wav gets a duration from the shadow retriever; b.wav has none registered.
        ShadowMediaMetadataRetriever.addMetadata(first.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        // A library row for a file that does not exist on disk, which the reload is expected to
        // drop.
        insertRow(activity, new File(dir, "gone.aac"), 1000, 1);

        click("pref_reload_library");
        // The first toast appears at the click itself, while the completion toast comes later from
        // background work, hence waitFor.
        assertTrue(ShadowToast.showedToast("Reloading…"));
        waitFor(() -> "Reload completed: 2 recordings".equals(ShadowToast.getTextOfLatestToast()));
        // Sorted by recording_name, so a.wav comes first and b.wav second; gone.aac must be absent
        // for the count to be 2.
        try (Cursor cursor = activity.getContentResolver().query(
                RecordProvider.CONTENT_URI,
                null, null, null, "recording_name")) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("a.wav", cursor.getString(cursor.getColumnIndex("recording_name")));
            assertEquals(first.getAbsolutePath(), cursor.getString(cursor.getColumnIndex("file_path")));
            assertEquals(2500, cursor.getInt(cursor.getColumnIndex("length")));
            // time_added is expected to come from the file's modification time, not from the time
            // of the reload.
            assertEquals(first.lastModified(), cursor.getLong(cursor.getColumnIndex("time_added")));
            cursor.moveToNext();
            // b.wav has no duration metadata registered, so its length reads 0.
            assertEquals(0, cursor.getInt(cursor.getColumnIndex("length")));
        }
    }

    @Test
    public void aboutShowsVersionAndOpensLicenses() {
        open();
        assertEquals("Version 2.5.0", pref("pref_about").getSummary().toString());
        click("pref_about");
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog_licenses")
                instanceof LicensesDialogFragment);
    }

    @Test
    public void darkThemeSwitchChangesNightMode() {
        // each toggle recreates the activity, so each direction starts the app anew
        for (boolean dark : new boolean[]{true, false}) {
            // The theme preference persists between the two iterations: the first click turns dark
            // on from the light default, and the second turns it back off.
            open();
            click("pref_use_dark_theme");
            assertEquals(dark, AppPrefs.isDarkTheme(activity));
            assertEquals(dark ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO,
                    AppCompatDelegate.getDefaultNightMode());
        }
    }

    @Test
    public void recordingDisablesSettingsUntilItStops() {
        open();
        String[] keys = {"pref_high_quality", "pref_change_folder", "pref_reload_library", "pref_use_dark_theme"};
        // Uses the recorder singleton that launch reset, so only this test's recording is running.
        AudioRecorder.getInstance(activity).startRecording();
        // Leaving tab 2 and showing it again brings the settings page back while recording, which
        // is when the disabled state and the cannot_change_settings toast are expected.
        page(activity, 0);
        page(activity, 2);
        for (String key : keys) {
            assertFalse(key, pref(key).isEnabled());
        }
        assertEquals(activity.getString(R.string.cannot_change_settings),
                ShadowToast.getTextOfLatestToast());

        // The same round trip after stopping must enable all four keys again.
        AudioRecorder.getInstance(activity).stopRecording();
        page(activity, 0);
        page(activity, 2);
        for (String key : keys) {
            assertTrue(key, pref(key).isEnabled());
        }
    }

    /** Opens the folder chooser and goes into the folder {@code name} of external storage. */
    private AlertDialog chooseFolder(String name) {
        click("pref_change_folder");
        // The chooser is an android.app AlertDialog, so Robolectric's ShadowAlertDialog records
        // it.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView folders = findList(shadowOf(chooser).getView());
        for (int i = 0; i < folders.getCount(); i++) {
            if (name.equals(folders.getItemAtPosition(i))) {
                // Entering the folder only; the chooser stays open and the caller decides whether
                // to confirm it. If no entry matches, the AssertionError below is thrown.
                folders.performItemClick(null, i, i);
                return chooser;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    /**
     * The follow-up question is an androidx AlertDialog, unlike the chooser, so it is fetched as
     * the latest dialog of any kind; idle first lets it appear.
     */
    private void answer(int button, String toast) {
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void changeFolderMovesOldRecordingsOnYes() throws Exception {
        open();
        File old = writeWav(new File(AppPrefs.getSavePath(activity), "old.wav"), 100);
        File target = new File(Environment.getExternalStorageDirectory(), "target");
        // mkdirs must create the folder here, because the chooser only lists folders that exist.
        assertTrue(target.mkdirs());

        chooseFolder("target").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The save path and the summary change as soon as the folder is confirmed, before the move
        // question is answered.
        assertEquals(target.getAbsolutePath(), AppPrefs.getSavePath(activity));
        assertEquals(target.getAbsolutePath(), pref("pref_change_folder").getSummary().toString());
        // Answering yes moves the one file in the old folder, which gives the "1 recordings moved"
        // toast.
        answer(DialogInterface.BUTTON_POSITIVE, "1 recordings moved");
        assertFalse(old.exists());
        assertTrue(new File(target, "old.wav").isFile());
        assertEquals(List.of("old.wav"), rowNames());
    }

    @Test
    public void changeFolderOnNoOnlyRescansNewFolder() throws Exception {
        open();
        File old = writeWav(new File(AppPrefs.getSavePath(activity), "old.wav"), 100);
        File target = new File(Environment.getExternalStorageDirectory(), "target");
        // writeWav creates the target folder through its parent's mkdirs.
        writeWav(new File(target, "there.wav"), 100);

        chooseFolder("target").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Answering no only reloads, so the library ends with the new folder's file while old.wav
        // stays on disk outside it.
        answer(DialogInterface.BUTTON_NEGATIVE, "Reloading…");
        waitFor(() -> rowNames().equals(List.of("there.wav")));
        assertTrue(old.exists());
    }

    @Test
    public void unwritableFolderIsRejected() {
        open();
        String before = AppPrefs.getSavePath(activity);
        File target = new File(Environment.getExternalStorageDirectory(), "target");
        assertTrue(target.mkdirs());

        AlertDialog chooser = chooseFolder("target");
        // The folder is deleted after being entered, so by the time it is confirmed the path no
        // longer exists. The toast must then reject it and the save path must stay unchanged.
        assertTrue(target.delete());
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Cannot save recordings in " + target.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertEquals(before, AppPrefs.getSavePath(activity));
    }
}
