/*
 * Shows saved recordings from a cursor as cards and carries out the per-row actions. onBindCursor
 * builds a Recording from the current row, fills in name, mm:ss length and date, and wires the
 * card to a playback dialog and the menu button to a popup listener. Delete and rename run from
 * dialogs: each changes the file on disk, then updates the content provider row keyed by the
 * recording's id. Sharing hands the file to other apps through a FileProvider URI.
 */
package app.recordings;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cylatix.soundrecorder.R;
import com.cylatix.soundrecorder.contentprovider.RecordProvider;

import app.ui.PlaybackDialogFragment;

import app.util.AppPrefs;
import app.util.Recording;
import app.util.ToastHelper;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Adapter class for list of recorded audio files.
 */
public class RecordingsAdapter extends CursorRecyclerAdapter<RecordingsAdapter.ViewHolder> {

    private static final String TAG = "b";

    public RecordingsAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    /**
     * Asks for confirmation; only the positive button calls deleteRecording.
     */
    final void showDeleteDialog(final Recording recording) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.dialog_title_delete));
        builder.setMessage(getContext().getString(R.string.dialog_text_delete));
        builder.setCancelable(true);

        builder.setPositiveButton(getContext().getString(R.string.dialog_action_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Any exception from deleting is logged so the dialog still closes.
                        try {
                            deleteRecording(recording);
                        } catch (Exception e) {
                            Log.e(TAG, "exception", e);
                        }
                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(getContext().getString(R.string.dialog_action_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Deletes the file, shows a toast, then removes the provider row; the toast and row removal
     * happen whether or not File.delete succeeded.
     */
    private void deleteRecording(Recording recording) {

        File file = new File(recording.getFilePath());

        //remove file
        file.delete();

        //show a toast that file is deleted
        String toastMessage = String.format(
                getContext().getString(R.string.toast_file_delete), recording.getName());
        ToastHelper.show(getContext(), toastMessage);

        //remove from database
        String[] selectionArgs = new String[]{String.valueOf(recording.getId())};
        // The id is passed as a bound selection argument rather than joined into the clause.
        getContext().getContentResolver().delete(RecordProvider.CONTENT_URI,
                "_ID=?", selectionArgs);

    }

    /**
     * Renames within the save folder: the new path is the save path, a separator, then newName,
     * e.g. "talk.aac" under the save path. The provider row changes only after the file itself was
     * renamed.
     */
    private void renameRecording(Recording recording, String newName) {

        String dir = AppPrefs.getSavePath(getContext()) + File.separator;
        String filePath = dir + newName;

        Log.d(TAG, "rename: new name = " + filePath);

        boolean fileRenamed = false;

        File newFile = new File(filePath);

        //exists so cannot rename to new name
        if (newFile.exists() && !newFile.isDirectory()) {
            ToastHelper.show(
                    getContext(),
                    String.format(getContext().getString(R.string.toast_file_exists), newName));
        } else {
            try {
                //ready to rename
                File oldFile = new File(recording.getFilePath());

                // An unwritable old file skips the rename, leaving fileRenamed false so the
                // failure toast shows.
                if (oldFile.canWrite()) {
                    fileRenamed = oldFile.renameTo(newFile);

                    if (fileRenamed) {
                        //updating file name
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("recording_name", newName);
                        contentValues.put("file_path", filePath);
                        // Stores the new name and full path on the row whose _id matches the
                        // recording.
                        getContext().getContentResolver().update(RecordProvider.CONTENT_URI, contentValues,
                                "_id=" + recording.getId(), null);
                    }
                }
            } catch (SecurityException e) {
                Log.w(TAG, "Cannot rename!");
            }

            //show a toast that file could not be renamed
            if (!fileRenamed) {
                String message = getContext().getString(R.string.toast_cannot_rename);
                ToastHelper.show(getContext(), message);
            }
        }
    }

    final void showRenameDialog(final Recording recording) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.dialog_rename_file, null);

        final EditText input = (EditText) view.findViewById(R.id.new_name);
        // The field starts with the recording's current base name for editing.
        input.setText(recording.getBaseName());

        builder.setTitle(getContext().getString(R.string.dialog_title_rename));
        builder.setCancelable(true);

        builder.setPositiveButton(getContext().getString(R.string.dialog_action_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String value = input.getText().toString().trim();
                        // Blank or whitespace-only input skips the rename entirely.
                        if (!TextUtils.isEmpty(value)) {
                            try {
                                // ".aac" is always appended, so typing "memo" renames the file to
                                // "memo.aac".
                                String newName = value + ".aac";
                                renameRecording(recording, newName);
                            } catch (Exception e) {
                                Log.e(TAG, "exception", e);
                            }
                            dialog.cancel();
                        }
                    }
                });
        builder.setNegativeButton(getContext().getString(R.string.dialog_action_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.setView(view);

        AlertDialog alert = builder.create();
        alert.show();
    }

    final void shareRecording(final Recording recording) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        // Get file Uri using FileProvider
        Uri uri = FileProvider.getUriForFile(getContext(),
                "com.cylatix.soundrecorder.fileprovider",
                new File(recording.getFilePath()));

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The MIME type lets the chooser offer apps that accept audio.
        shareIntent.setType("audio/mp4");
        getContext().startActivity(Intent.createChooser(shareIntent, getContext().getText(R.string.send_to)));
    }

    private void showInfoDialog(Recording recording) {
        PlaybackDialogFragment dialog = PlaybackDialogFragment.newInstance(recording);
        // The cast needs the adapter's context to be a FragmentActivity, or a ClassCastException
        // is thrown.
        dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(),
                PlaybackDialogFragment.class.getName());
    }

    @Override
    public void onBindCursor(ViewHolder viewHolder, Cursor cursor) {
        Recording recording = Recording.fromCursor(cursor);

        // get duration of the recording
        long duration = recording.getLength();
        // Splits the length into whole minutes and leftover seconds, e.g. 125000 ms gives 2
        // minutes and 125 - 120 = 5 seconds, shown as "02:05"; lengths of 100 minutes or more show
        // three minute digits.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration)
                - TimeUnit.MINUTES.toSeconds(minutes);

        viewHolder.fileNameText.setText(recording.getName());
        viewHolder.fileLengthText.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
        viewHolder.fileDateText.setText(
                DateUtils.formatDateTime(getContext(), recording.getTimeAdded(),
                        DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));

        // Listeners are set again on every bind so a recycled card acts on the recording now
        // shown, not the one it held before.
        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoDialog(recording);
            }
        });

        viewHolder.popupMenuButton.setOnClickListener(new PopupMenuClickListener(this, recording));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches item views itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Looks up the card's views once so each bind only sets text and listeners.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView fileNameText;
        final TextView fileLengthText;
        final TextView fileDateText;
        final View cardView;
        final ImageButton popupMenuButton;

        ViewHolder(View itemView) {
            super(itemView);
            this.fileNameText = (TextView) itemView.findViewById(R.id.file_name_text);
            this.fileLengthText = (TextView) itemView.findViewById(R.id.file_length_text);
            this.fileDateText = (TextView) itemView.findViewById(R.id.file_date_added_text);
            this.cardView = itemView.findViewById(R.id.card_view);
            this.popupMenuButton = (ImageButton) itemView.findViewById(R.id.ib_popup_menu);
        }
    }
}
