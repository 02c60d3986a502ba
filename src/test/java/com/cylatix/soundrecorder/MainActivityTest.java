/*
 * Robolectric tests of MainActivity at start-up. They check the three tabs and their fragments,
 * the permission request and the reaction to a denial, the night mode chosen from the dark theme
 * preference, and the show-ads broadcast, which opens playback only for timing 3. Each test starts
 * through TestSupport.launch, so recorder and broadcast singletons left by an earlier test do not
 * carry over.
 */
package com.cylatix.soundrecorder;

import static com.cylatix.soundrecorder.TestSupport.idle;
import static com.cylatix.soundrecorder.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.cylatix.soundrecorder.activities.MainActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.ui.PlaybackDialogFragment;
import app.ui.RecordFragment;
import app.ui.RecordListFragment;
import app.ui.SettingsFragment;
import app.util.Recording;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTabsAndAsksForPermissions() {
        MainActivity activity = launch();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Record", tabs.getTabAt(0).getText());
        assertEquals("Saved Recordings", tabs.getTabAt(1).getText());
        assertEquals("Settings", tabs.getTabAt(2).getText());
        FragmentManager fm = activity.getSupportFragmentManager();
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, which
        // here equals the tab position.
        assertTrue(fm.findFragmentByTag("f0") instanceof RecordFragment);
        assertTrue(fm.findFragmentByTag("f1") instanceof RecordListFragment);
        assertTrue(fm.findFragmentByTag("f2") instanceof SettingsFragment);
        // With no dark theme preference stored, light mode is expected.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[1]);
        // Request code 1000 is the one the activity is expected to answer; one denied permission
        // out of two is enough for the toast and for the activity to finish.
        activity.onRequestPermissionsResult(1000, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Cannot record audio!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void darkThemeSettingPicksNightModeAtStart() {
        // commit writes synchronously, so the value is stored before launch reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_use_dark_theme", true).commit();
        launch();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void showAdsBroadcastOpensPlaybackForTiming3Only() {
        MainActivity activity = launch();
        FrameLayout banner = activity.findViewById(R.id.bottom_ads_container);
        // The ad banner is expected as the first child of the bottom container.
        assertTrue(banner.getChildAt(0) instanceof AdView);

        // Timing 2 with no extras must open nothing.
        MainActivity.sendShowAdsBroadcast(activity, 2, null);
        idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof PlaybackDialogFragment));

        // The row is turned into a Recording by column name, so the column order here does not
        // matter.
        MatrixCursor cursor = new MatrixCursor(
                new String[]{"_id", "recording_name", "file_path", "length", "time_added"});
        cursor.addRow(new Object[]{7, "memo.aac", "/sdcard/memo.aac", 125000, 0});
        cursor.moveToFirst();
        Bundle extras = new Bundle();
        extras.putParcelable("com.cylatix.soundrecorder.extra.recording_items", Recording.fromCursor(cursor));
        // Timing 3 with the Recording under the extras key opens the playback dialog, which shows
        // the recording's name.
        MainActivity.sendShowAdsBroadcast(activity, 3, extras);
        idle();
        PlaybackDialogFragment dialog = (PlaybackDialogFragment) activity.getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof PlaybackDialogFragment).findFirst().get();
        View content = ((android.app.AlertDialog) dialog.getDialog()).findViewById(R.id.file_name_text_view);
        assertEquals("memo.aac", ((TextView) content).getText().toString());
    }
}
