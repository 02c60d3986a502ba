/*
 * Click handler for a row's menu button that keeps the adapter and recording, and on each click
 * builds and shows a popup menu anchored to the clicked view.
 */
package app.recordings;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.cylatix.soundrecorder.R;

import app.util.Recording;

class PopupMenuClickListener implements View.OnClickListener {
    final RecordingsAdapter adapter;
    final Recording recording;

    PopupMenuClickListener(RecordingsAdapter adapter, Recording recording) {
        this.adapter = adapter;
        this.recording = recording;
    }

    @Override
    public void onClick(View view) {
        PopupMenu popupMenu = new PopupMenu(adapter.getContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());
        // Passes itself so the item handler can reach this adapter and recording.
        popupMenu.setOnMenuItemClickListener(new PopupItemClickListener(this));
        popupMenu.show();
    }
}
