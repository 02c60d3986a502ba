/*
 * Base RecyclerView adapter that serves its rows from a database Cursor. It tracks the current
 * cursor, whether its data is valid, and the index of the "_id" column; a DataSetObserver
 * registered on the current cursor flips validity and refreshes the list when the cursor changes
 * or is invalidated. Subclasses bind each row through onBindCursor, which receives the cursor
 * already moved to that row's position. changeCursor unregisters the observer from the old cursor
 * and closes it.
 */
package app.recordings;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private static final String TAG = "a";

    /**
     * Registered on whichever cursor is current and unregistered before that cursor is replaced or
     * closed.
     */
    private final DataSetObserver changeObserver;
    private final Context context;

    // Pointer to the data set
    private Cursor cursor;

    // Whether data set is loaded
    private boolean dataValid;

    /**
     * Index of the "_id" column read by getItemId; -1 while there is no cursor.
     */
    private int rowIdColumn;

    /**
     * Create a new CursorRecyclerAdapter based on the given Cursor.
     *
     * @param context The context
     * @param cursor  The cursor to use
     */
    CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
        this.dataValid = cursor != null;
        // getColumnIndex gives -1 when "_id" is missing, whereas swapCursor uses
        // getColumnIndexOrThrow.
        this.rowIdColumn = this.dataValid ? this.cursor.getColumnIndex("_id") : -1;

        this.changeObserver = new ChangeObserver();
        if (this.cursor != null) {
            this.cursor.registerDataSetObserver(this.changeObserver);
        }
    }

    /**
     * Swap in a new Cursor, returning the old Cursor.
     */
    private Cursor swapCursor(Cursor newCursor) {
        // Returning null here stops changeCursor from closing the cursor that is still in use.
        if (newCursor == this.cursor) {
            return null;
        }

        final Cursor oldCursor = this.cursor;
        if (oldCursor != null && this.changeObserver != null) {
            oldCursor.unregisterDataSetObserver(this.changeObserver);
        }
        this.cursor = newCursor;
        if (newCursor != null) {
            if (this.changeObserver != null) {
                newCursor.registerDataSetObserver(this.changeObserver);
            }
            // Throws IllegalArgumentException when the new cursor has no "_id" column; by then the
            // cursor is already assigned and observed.
            this.rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            this.dataValid = true;
        } else {
            this.rowIdColumn = -1;
            this.dataValid = false;
        }

        // The row count may have changed with the new cursor, so the whole list is redrawn.
        this.notifyDataSetChanged();
        return oldCursor;
    }

    /**
     * change the underlying cursor to a new cursor. if there is an existing cursor it will be closed.
     *
     * @param cursor The new cursor to be used.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = this.swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * @return the context
     */
    Context getContext() {
        return this.context;
    }

    protected abstract void onBindCursor(VH viewHolder, Cursor cursor);

    /**
     * Unregisters, closes and drops the cursor; afterwards getItemCount reports 0.
     */
    public void closeCursor() {
        if (cursor != null) {
            cursor.unregisterDataSetObserver(changeObserver);
            cursor.close();
            cursor = null;
            dataValid = false;
        }
    }

    @Override
    public int getItemCount() {
        if (this.dataValid && this.cursor != null) {
            return this.cursor.getCount();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Gives 0 when data is invalid or the cursor cannot reach the position.
        if (this.dataValid && this.cursor != null && this.cursor.moveToPosition(position)) {
            return this.cursor.getLong(this.rowIdColumn);
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(VH viewHolder, final int position) {
        if (!this.dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // onBindCursor reads whatever row the cursor points at, so it must be positioned here
        // first.
        if (!this.cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        this.onBindCursor(viewHolder, this.cursor);
    }


    private class ChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            Log.d(TAG, "onChanged: ");
            // A change after invalidation makes the data usable again, and the list is redrawn
            // with the new contents.
            CursorRecyclerAdapter.this.dataValid = true;
            CursorRecyclerAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            CursorRecyclerAdapter.this.dataValid = false;
            CursorRecyclerAdapter.this.notifyDataSetChanged();
        }
    }
}
