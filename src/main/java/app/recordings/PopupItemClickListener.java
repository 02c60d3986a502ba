/*
 * Handles the choice made in a recording's popup menu, routing delete, share and rename to the
 * adapter with the recording held by the outer PopupMenuClickListener.
 */
package app.recordings;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.cylatix.soundrecorder.R;

class PopupItemClickListener implements PopupMenu.OnMenuItemClickListener {

    /**
     * Supplies both the adapter and the recording for each menu action.
     */
    final PopupMenuClickListener listener;

    PopupItemClickListener(PopupMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_delete: {
                listener.adapter.showDeleteDialog(listener.recording);
                return true;
            }
            case R.id.menu_share: {
                listener.adapter.shareRecording(listener.recording);
                return true;
            }
            case R.id.menu_rename: {
                listener.adapter.showRenameDialog(listener.recording);
                return true;
            }
            default:
                // fall out
        }
        // Returning false leaves any other menu id for other handlers.
        return false;
    }
}
