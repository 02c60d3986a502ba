package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.cylatix.soundrecorder.R;

import j1.j_2;
import library.LibraryScanner;
import recorder.AudioRecorder;
import util.AppPrefs;
import util.FileUtils;
import util.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Settings screen. While a recording is running, the settings that affect it are disabled.
 * Changing the save folder can move existing files into the new folder.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    private AppCompatActivity activity;

    /**
     * Starts as true so a call with no recording running changes nothing. Preferences are toggled,
     * and the toast shown, only when the recording state changes.
     */
    private boolean lastEnabled = true;

    @Override
    public void n0(Bundle savedInstanceState) {
        super.n0(savedInstanceState);
        this.activity = (AppCompatActivity) o();
    }

    @Override
    public void t0(Bundle savedInstanceState) {
        super.t0(savedInstanceState);
        // Registered here and unregistered in y0(). The listener keeps the folder summary in step
        // with the stored save path.
        AppPrefs.registerListener(v(), prefListener);
    }

    @Override
    public void V1(Bundle bundle, String s) {
        d2(R.xml.preferences, s);

        Preference aboutPref = b(V(R.string.pref_about_key));
        if (aboutPref != null) {
            aboutPref.v0(W(R.string.pref_about_desc, "2.5.0"));
        }
        Preference changeFolderPref = b(V(R.string.pref_change_folder_key));
        if (changeFolderPref != null) {
            changeFolderPref.v0(AppPrefs.getSavePath(o()));
        }
    }

    @Override
    public void O0() {
        super.O0();
        Log.d(TAG, "onResume: ");
        // disable some settings while recording is in progress
        boolean enabled = !AudioRecorder.getInstance(this.activity).isRecording();
        if (this.lastEnabled != enabled) {
            Log.d(TAG, "onResume: updateSettingsEnableState: " + enabled);
            this.setPreferencesEnabled(enabled);
            if (!enabled) {
                // recording in progress, tell user settings cannot be changed
                ToastHelper.show(this.activity, R.string.cannot_change_settings);
            }
            this.lastEnabled = enabled;
        }
    }

    @Override
    public void y0() {
        AppPrefs.unregisterListener(v(), prefListener);
        super.y0();
    }

    @Override
    public boolean g(Preference preference) {
        Log.d(TAG, "onPreferenceTreeClick: pref key = " + preference.q());
        final String key = preference.q();
        if (V(R.string.pref_about_key).equals(key)) {
            // show licenses
            LicensesDialogFragment dialog = new LicensesDialogFragment();
            dialog.b2(activity.x().l(), "dialog_licenses");
            return true;
        }
        if (V(R.string.pref_reload_library_key).equals(key)) {
            new ReloadLibraryTask(this, true).execute();
            return true;
        }
        if (V(R.string.pref_change_folder_key).equals(key)) {
            showFolderPicker();
            return true;
        }
        if (V(R.string.pref_use_dark_theme_key).equals(key)) {
            // Reads the preference's current stored value and applies the matching night mode.
            if (AppPrefs.isDarkTheme(this.v())) {
                AppCompatDelegate.M(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.M(AppCompatDelegate.MODE_NIGHT_NO);
            }
            return true;
        }
        return super.g(preference);
    }

    private void setPreferencesEnabled(boolean enabled) {
        // Each result of b() is null-checked, so a key that returns null is skipped.
        Preference pref;
        pref = b(V(R.string.pref_high_quality_key));
        if (pref != null) {
            pref.m0(enabled);
        }
        pref = b(V(R.string.pref_change_folder_key));
        if (pref != null) {
            pref.m0(enabled);
        }
        pref = b(V(R.string.pref_reload_library_key));
        if (pref != null) {
            pref.m0(enabled);
        }
        pref = b(V(R.string.pref_use_dark_theme_key));
        if (pref != null) {
            pref.m0(enabled);
        }
    }

    /**
     * Runs on the tasks' background threads. The scanner is cleared first, so a missing folder or
     * an empty folder leaves the library empty and returns 0. Otherwise it returns the number of
     * files passed to the scanner. The elapsed time is logged on both paths.
     */
    private int rescanLibrary() {
        LibraryScanner scanner = new LibraryScanner(this.activity);
        long start = System.currentTimeMillis();
        scanner.clear();
        File saveDir = new File(AppPrefs.getSavePath(this.activity));
        if (saveDir.exists() && saveDir.isDirectory()) {
            File[] files = FileUtils.listFiles(saveDir);
            if (files != null && files.length > 0) {
                scanner.insertFiles(files);
                Log.d(TAG, "rescanLibrary: " + (System.currentTimeMillis() - start));
                return files.length;
            }
        }
        Log.d(TAG, "rescanLibrary: " + (System.currentTimeMillis() - start));
        return 0;
    }

    /**
     * "Yes" moves the files into the new folder. "No" leaves them where they are and only rescans
     * the new folder, without a result toast.
     */
    private void showMigrationDialog(File[] files, final String destination) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this.activity);
        dlgBuilder.p(R.string.migration_dialog_title);
        dlgBuilder.g(FileUtils.toStyledText(activity.getString(R.string.migration_dialog_msg, files.length)));
        dlgBuilder.l(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Wrapped in an outer array so doInBackground receives the list as params[0].
                new MigrateFilesTask(SettingsFragment.this, destination).execute(new File[][]{files});
            }
        });
        dlgBuilder.i(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                new ReloadLibraryTask(SettingsFragment.this, false).execute();
            }
        });
        dlgBuilder.a().show();
    }

    /**
     * Called after the new path is already saved. If the old folder no longer exists, neither
     * migration nor a rescan runs.
     */
    private void changeLibraryFolder(String oldPath, final String newPath) {
        File saveDir = new File(oldPath);
        if (saveDir.exists() && saveDir.isDirectory()) {
            File[] files = FileUtils.listFiles(saveDir);
            if (files != null && files.length > 0) {
                showMigrationDialog(files, newPath);
            } else {
                new ReloadLibraryTask(this, false).execute();
            }
        }
    }

    private void showFolderPicker() {
        j_2.i_2 properties = new j_2.i_2(activity);
        int[] colors;
        if (AppPrefs.isDarkTheme(activity)) {
            colors = properties.a();
        } else {
            colors = properties.b();
        }
        // override some scheme colors with the window background and the primary dark color
        TypedValue background = new TypedValue();
        // The overrides apply only when the attribute resolves. Otherwise the scheme colors are
        // used unchanged. The chained assignment sets both indices to the same background value.
        if (activity.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true)) {
            colors[7] = colors[2] = background.data;
            colors[0] = activity.getResources().getColor(R.color.primary_dark);
            colors[14] = activity.getResources().getColor(R.color.primary_dark);
        }
        properties.d(colors);

        j_2 chooser = new j_2.d_2()
                .f(activity)
                .g(activity.getFragmentManager())
                .d(properties)
                .a(true)
                .b(true)
                .e("dir")
                .c();

        chooser.i(new j_2.h_2() {
            @Override
            public void a(String path) {
                Log.d(TAG, "onSelect: path = " + path);
                // A folder that cannot be written is rejected, and the stored save path stays as
                // it was.
                if (!new File(path).canWrite()) {
                    ToastHelper.showText(activity, activity.getString(R.string.save_path_error, path));
                    return;
                }
                // Picking the current folder does nothing. The old path is read before
                // setSavePath, because afterwards the getter returns the new path.
                if (!path.equals(AppPrefs.getSavePath(activity))) {
                    final String oldPath = AppPrefs.getSavePath(activity);
                    AppPrefs.setSavePath(activity, path);
                    changeLibraryFolder(oldPath, path);
                }
            }
        });
        chooser.k();
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener
            prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (V(R.string.pref_change_folder_key).equals(key)) {
                Preference pref = b(V(R.string.pref_change_folder_key));
                if (pref != null) {
                    pref.v0(AppPrefs.getSavePath(o()));
                }
            }
        }
    };

    /**
     * Holds the fragment weakly so the task does not keep it alive. If the fragment is gone, no
     * scan runs and no toast is shown.
     */
    private static final class ReloadLibraryTask extends AsyncTask<Void, Void, Integer> {

        private final WeakReference<SettingsFragment> fragmentRef;

        private final boolean showResult;

        private ReloadLibraryTask(SettingsFragment fragment, boolean showResult) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.showResult = showResult;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            final SettingsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                return fragment.rescanLibrary();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            final SettingsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                ToastHelper.show(fragment.activity, R.string.reloading);
            }
        }

        @Override
        protected void onPostExecute(Integer scannedCount) {
            if (showResult) {
                final SettingsFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    ToastHelper.showText(fragment.activity,
                            fragment.activity.getString(R.string.reload_completed, scannedCount));
                }
            }
        }
    }

    /**
     * Moves the given files into the destination by copy then delete, and then rescans the
     * library. The progress dialog is built in the constructor, on the thread that creates the
     * task.
     */
    private static final class MigrateFilesTask extends AsyncTask<File[], Void, Integer> {

        private final WeakReference<SettingsFragment> fragmentRef;

        private final String destination;

        private final AlertDialog progressDialog;

        private MigrateFilesTask(SettingsFragment fragment, String destination) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.destination = destination;
            this.progressDialog = new AlertDialog.Builder(fragment.activity)
                    .r(R.layout.progress_dialog)
                    .d(false)
                    .a();
        }

        @Override
        protected Integer doInBackground(File[]... params) {
            int movedCnt = 0;
            File[] files = params[0];
            if (files != null && files.length > 0) {
                for (File file : files) {
                    // Entries that are not regular files are skipped.
                    if (file.isFile()) {
                        File dest = new File(destination + File.separator + file.getName());
                        try {
                            // The source is deleted only after the copy returns without an
                            // exception. A failed copy is logged, and the loop goes on with the
                            // next file.
                            FileUtils.copyFile(file, dest);
                            file.delete();
                            movedCnt++;
                        } catch (IOException e) {
                            Log.e(TAG, "doInBackground: cannot copy file: " + file.getAbsolutePath());
                        }
                    }
                }
            }
            // The rescan runs even when nothing was moved, so the library reflects the new folder.
            final SettingsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.rescanLibrary();
            }
            return movedCnt;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Integer movedCnt) {
            progressDialog.dismiss();
            final SettingsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                ToastHelper.showText(fragment.activity,
                        fragment.activity.getString(R.string.migration_completed, movedCnt));
            }
        }
    }
}
