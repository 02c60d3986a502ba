/*
 * Builds the settings screen from the preferences XML and handles its custom actions: showing
 * licenses, rescanning the recordings library, switching night mode and picking a new save folder.
 * Picking a writable, different folder stores the path, then either offers to move existing
 * recordings into it or simply rescans. Moving and rescanning run in AsyncTasks that hold the
 * fragment only through a WeakReference. onResume disables several settings whenever the recorder
 * reports a recording in progress. The activity field, set in onActivityCreated, is the context
 * most of these paths use.
 */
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

import com.codekidlabs.storagechooser.StorageChooser;
import app.library.LibraryScanner;
import app.audio.AudioRecorder;
import app.util.AppPrefs;
import app.util.FileUtils;
import app.util.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class SettingsFragment extends PreferenceFragmentCompat {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    private AppCompatActivity activity;

    /**
     * Starts true, so the first onResume changes the preferences only when a recording is already
     * running.
     */
    private boolean lastEnabled = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here rather than in onCreate; the tasks, dialogs and folder picker below read this
        // field, so they expect the activity to have been created.
        this.activity = (AppCompatActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here, removed in onDestroy(). The listener keeps the folder summary in step
        // with the stored save path.
        AppPrefs.registerListener(getContext(), prefListener);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        setPreferencesFromResource(R.xml.preferences, s);

        Preference aboutPref = findPreference(getString(R.string.pref_about_key));
        if (aboutPref != null) {
            aboutPref.setSummary(getString(R.string.pref_about_desc, "2.5.0"));
        }
        Preference changeFolderPref = findPreference(getString(R.string.pref_change_folder_key));
        if (changeFolderPref != null) {
            // The summary shows the save path at creation time; later changes reach it through
            // prefListener.
            changeFolderPref.setSummary(AppPrefs.getSavePath(getActivity()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // disable some settings while recording is in progress
        boolean enabled = !AudioRecorder.getInstance(this.activity).isRecording();
        // Example: the first resume during a recording gives enabled false against the initial
        // true, so the four settings are disabled, the toast shows and lastEnabled becomes false;
        // a later resume after recording stops flips them back without a toast. Resumes with no
        // change do nothing.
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
    public void onDestroy() {
        AppPrefs.unregisterListener(getContext(), prefListener);
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        Log.d(TAG, "onPreferenceTreeClick: pref key = " + preference.getKey());
        // Returning true from any branch marks the click handled; keys not matched here fall
        // through to the superclass.
        final String key = preference.getKey();
        if (getString(R.string.pref_about_key).equals(key)) {
            // show licenses
            LicensesDialogFragment dialog = new LicensesDialogFragment();
            dialog.show(activity.getSupportFragmentManager(), "dialog_licenses");
            return true;
        }
        if (getString(R.string.pref_reload_library_key).equals(key)) {
            // A manual reload passes true so the number of scanned files is shown when the task
            // finishes.
            new ReloadLibraryTask(this, true).execute();
            return true;
        }
        if (getString(R.string.pref_change_folder_key).equals(key)) {
            showFolderPicker();
            return true;
        }
        if (getString(R.string.pref_use_dark_theme_key).equals(key)) {
            // Night mode follows the stored dark-theme flag as read at click time: true selects
            // MODE_NIGHT_YES, false selects MODE_NIGHT_NO.
            if (AppPrefs.isDarkTheme(this.getContext())) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            return true;
        }
        return super.onPreferenceTreeClick(preference);
    }

    private void setPreferencesEnabled(boolean enabled) {
        // Each result of findPreference() is null-checked, so a key that returns null is skipped.
        Preference pref;
        pref = findPreference(getString(R.string.pref_high_quality_key));
        if (pref != null) {
            pref.setEnabled(enabled);
        }
        pref = findPreference(getString(R.string.pref_change_folder_key));
        if (pref != null) {
            pref.setEnabled(enabled);
        }
        pref = findPreference(getString(R.string.pref_reload_library_key));
        if (pref != null) {
            pref.setEnabled(enabled);
        }
        pref = findPreference(getString(R.string.pref_use_dark_theme_key));
        if (pref != null) {
            pref.setEnabled(enabled);
        }
    }

    /**
     * Runs on the AsyncTask worker threads below. The library is cleared first, so a missing save
     * folder, a non-directory or an empty listing leaves it empty and returns 0; otherwise every
     * listed file is inserted and their count is returned, with the elapsed time logged on both
     * paths.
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

    private void showMigrationDialog(File[] files, final String destination) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this.activity);
        dlgBuilder.setTitle(R.string.migration_dialog_title);
        dlgBuilder.setMessage(FileUtils.toStyledText(activity.getString(R.string.migration_dialog_msg, files.length)));
        dlgBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The listed file array is wrapped as the single varargs element, which
                // MigrateFilesTask reads back as params[0].
                new MigrateFilesTask(SettingsFragment.this, destination).execute(new File[][]{files});
            }
        });
        dlgBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Declining leaves the recordings where they were and rescans the new, possibly
                // empty, folder with no result toast.
                new ReloadLibraryTask(SettingsFragment.this, false).execute();
            }
        });
        dlgBuilder.create().show();
    }

    /**
     * oldPath is only read to decide what to do with recordings already saved there. If it is
     * missing or not a directory nothing happens, not even a rescan; if it holds files the user is
     * asked whether to move them to newPath; if it is empty the library is quietly rescanned.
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
        StorageChooser.Theme properties = new StorageChooser.Theme(activity);
        int[] colors;
        if (AppPrefs.isDarkTheme(activity)) {
            colors = properties.getDefaultDarkScheme();
        } else {
            colors = properties.getDefaultScheme();
        }
        // override some scheme colors with the window background and the primary dark color
        TypedValue background = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true)) {
            // Scheme entries 7, 2, 0 and 14 are replaced only when windowBackground resolves;
            // otherwise the default light or dark scheme is used unchanged.
            colors[7] = colors[2] = background.data;
            colors[0] = activity.getResources().getColor(R.color.primary_dark);
            colors[14] = activity.getResources().getColor(R.color.primary_dark);
        }
        properties.setScheme(colors);

        StorageChooser chooser = new StorageChooser.Builder()
                .withActivity(activity)
                .withFragmentManager(activity.getFragmentManager())
                .setTheme(properties)
                .withMemoryBar(true)
                .allowCustomPath(true)
                .setType("dir")
                .build();

        chooser.setOnSelectListener(new StorageChooser.OnSelectListener() {
            @Override
            public void onSelect(String path) {
                Log.d(TAG, "onSelect: path = " + path);
                // An unwritable choice is rejected with a toast and nothing is stored; choosing
                // the current folder again is ignored by the check below.
                if (!new File(path).canWrite()) {
                    ToastHelper.show(activity, activity.getString(R.string.save_path_error, path));
                    return;
                }
                if (!path.equals(AppPrefs.getSavePath(activity))) {
                    // The old path must be read before setSavePath stores the new one, since
                    // changeLibraryFolder needs both to decide on migration.
                    final String oldPath = AppPrefs.getSavePath(activity);
                    AppPrefs.setSavePath(activity, path);
                    changeLibraryFolder(oldPath, path);
                }
            }
        });
        chooser.show();
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener
            prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the save-folder key is handled; other preference changes are ignored.
            if (getString(R.string.pref_change_folder_key).equals(key)) {
                Preference pref = findPreference(getString(R.string.pref_change_folder_key));
                if (pref != null) {
                    pref.setSummary(AppPrefs.getSavePath(getActivity()));
                }
            }
        }
    };

    /**
     * Rescans the library off the main thread after a "reloading" toast. The WeakReference lets a
     * destroyed fragment be collected; if it is gone, doInBackground returns null and no toast is
     * shown.
     */
    private static final class ReloadLibraryTask extends AsyncTask<Void, Void, Integer> {

        private final WeakReference<SettingsFragment> fragmentRef;

        /**
         * True only for the manual reload action, which reports the scanned count when done;
         * reloads after a folder change pass false.
         */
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
                    ToastHelper.show(fragment.activity,
                            fragment.activity.getString(R.string.reload_completed, scannedCount));
                }
            }
        }
    }

    /**
     * Moves recordings to destination one file at a time by copy-then-delete, then rescans the
     * library and reports how many moved. The progress dialog is built in the constructor from
     * fragment.activity, shown before the work, dismissed after it, and cannot be cancelled by the
     * user.
     */
    private static final class MigrateFilesTask extends AsyncTask<File[], Void, Integer> {

        private final WeakReference<SettingsFragment> fragmentRef;

        private final String destination;

        private final AlertDialog progressDialog;

        private MigrateFilesTask(SettingsFragment fragment, String destination) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.destination = destination;
            this.progressDialog = new AlertDialog.Builder(fragment.activity)
                    .setView(R.layout.progress_dialog)
                    .setCancelable(false)
                    .create();
        }

        @Override
        protected Integer doInBackground(File[]... params) {
            int movedCnt = 0;
            File[] files = params[0];
            if (files != null && files.length > 0) {
                for (File file : files) {
                    // Directories and other non-file entries in the listing are skipped and not
                    // counted.
                    if (file.isFile()) {
                        // The copy keeps each file's name inside the destination folder.
                        File dest = new File(destination + File.separator + file.getName());
                        try {
                            // The source is deleted only after copyFile returns; an IOException
                            // skips the delete and the count, so that file stays in the old
                            // folder.
                            FileUtils.copyFile(file, dest);
                            file.delete();
                            movedCnt++;
                        } catch (IOException e) {
                            Log.e(TAG, "doInBackground: cannot copy file: " + file.getAbsolutePath());
                        }
                    }
                }
            }
            final SettingsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // The rescan reads the stored save path, which already points at destination, so
                // the library reflects the moved files.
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
                ToastHelper.show(fragment.activity,
                        fragment.activity.getString(R.string.migration_completed, movedCnt));
            }
        }
    }
}
