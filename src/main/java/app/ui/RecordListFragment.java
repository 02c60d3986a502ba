/*
 * Shows recordings from RecordProvider, newest first, in a vertical RecyclerView backed by a
 * cursor. onCreate keeps the activity, and onCreateView registers a content observer and hands the
 * first query's cursor to RecordingsAdapter. Each change notification re-queries and swaps the
 * adapter's cursor. onDestroyView closes that cursor and unregisters the observer, undoing the
 * work done in onCreateView.
 */
package app.ui;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.recordings.RecordingsAdapter;

import com.cylatix.soundrecorder.R;
import com.cylatix.soundrecorder.contentprovider.RecordProvider;

public class RecordListFragment extends Fragment {

    private static final String LOG_TAG = RecordListFragment.class.getSimpleName();

    private Activity activity;
    private RecordingsAdapter adapter;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so
     * onChange runs on that thread.
     */
    private final ContentObserver contentObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            Log.d(LOG_TAG, "onChange: selfChange = " + selfChange);
            // The adapter check skips notifications that arrive before onCreateView has built the
            // adapter.
            if (adapter != null) {
                final Cursor cursor = queryRecordings();
                adapter.changeCursor(cursor);
            }
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(LOG_TAG, "onChange: Uri = " + (uri != null ? uri.toString() : "null"));
            // The base ContentObserver forwards this call to onChange(boolean), so after logging
            // it still re-queries.
            super.onChange(selfChange, uri);
        }
    };

    /**
     * Fetches five columns ordered by time_added, latest first. The result may be null, which the
     * log reports as size 0.
     */
    private Cursor queryRecordings() {
        String[] PROJECTION = {
                "_id",
                "recording_name",
                "file_path",
                "length",
                "time_added"
        };
        String SORT_ORDER = "time_added DESC";

        final Cursor cursor = activity.getContentResolver()
                .query(RecordProvider.CONTENT_URI, PROJECTION, null, null, SORT_ORDER);
        Log.d(LOG_TAG, "loadData: cursor size = " + (cursor != null ? cursor.getCount() : 0));

        return cursor;
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            adapter.closeCursor();
        }
        if (activity != null) {
            activity.getContentResolver().unregisterContentObserver(contentObserver);
        }

        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_file_viewer, container, false);

        if (activity != null) {
            // Data might change only if ContentProvider notifies us, so registering a listener now
            activity.getContentResolver()
                    .registerContentObserver(RecordProvider.CONTENT_URI, true, contentObserver);
        }

        RecyclerView recyclerView = v.findViewById(R.id.recyclerView);
        // setHasFixedSize tells RecyclerView that item changes do not alter its own size, so it
        // can skip a full relayout on them.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new RecordingsAdapter(getActivity(), queryRecordings());

        recyclerView.setAdapter(adapter);

        return v;
    }
}
