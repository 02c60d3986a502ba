/*
 * Shared helpers for the Robolectric tests. launch and start null static singletons by reflection
 * and then run MainActivity through its whole start-up. page switches ViewPager2 tabs, and idle,
 * idleFor and waitFor advance the paused main looper. writeWav and insertRow make recordings on
 * disk and in the provider, while findList and clickPopupItem reach list views inside dialogs and
 * popups. Posted main-thread work runs only when the looper is idled, which is why most helpers
 * end by idling it.
 */
package com.cylatix.soundrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.cylatix.soundrecorder.activities.MainActivity;
import com.cylatix.soundrecorder.contentprovider.RecordProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.audio.AudioRecorder;

/** Starts the app as its launcher does and makes recordings for the tests. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Launches MainActivity with the app-wide singletons of an earlier test dropped. */
    public static MainActivity launch() {
        // get returns the activity once setup has run.
        return start().get();
    }

    /** As launch, returning the controller that drives the activity's lifecycle. */
    public static ActivityController<MainActivity> start() {
        // Statics outlive a single test, so without this the next getInstance would hand back a
        // recorder or broadcast manager still holding the previous test's activity and state.
        clearStatic(AudioRecorder.class, "instance");
        clearStatic(LocalBroadcastManager.class, "mInstance");
        // setup drives create, start, postCreate, resume and making the window visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs whatever the start-up posted to the main looper.
        idle();
        return controller;
    }

    /**
     * Nulls a static field by name; a misspelt name fails the test through the AssertionError. An
     * instance field would fail too, since Field.set with a null target throws
     * NullPointerException.
     */
    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Shows tab {@code position} and returns its fragment. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T page(MainActivity activity, int position) {
        ((ViewPager2) activity.findViewById(R.id.pager)).setCurrentItem(position, false);
        // Advancing the clock 100 ms lets the pager lay out and attach the page's fragment before
        // it is looked up.
        idleFor(100);
        // The cast is unchecked, so a wrong type only fails where the caller uses the result; a
        // page never created gives null.
        return (T) activity.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper, letting background threads work, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds, each advancing the looper clock by 10 ms and sleeping 10 ms of real
        // time so background threads can progress. That is roughly five seconds of real time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idleFor(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last check after the loop, so a condition reached in the final round still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** Writes a silent 8 kHz 16-bit mono PCM WAV file of the given length. */
    public static File writeWav(File file, int ms) throws IOException {
        // Two bytes per sample at 8000 samples a second: 100 ms gives 8000*2*100/1000 = 1600
        // bytes. The product 16000*ms stays within int only for ms up to 134217.
        int dataSize = 8000 * 2 * ms / 1000;
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian while WAV fields are little-endian, hence
            // reverseBytes. The RIFF size is the 36 header bytes that follow plus the data, which
            // is 1636 for 100 ms.
            out.writeInt(Integer.reverseBytes(36 + dataSize));
            out.writeBytes("WAVEfmt ");
            // A 16-byte fmt chunk: format 1 (PCM), 1 channel, 8000 Hz, a byte rate of 16000 (8000
            // * 2), a block align of 2 and 16 bits.
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeInt(Integer.reverseBytes(16000));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataSize));
            // All-zero samples are silence.
            out.write(new byte[dataSize]);
        }
        return file;
    }

    /**
     * Adds a library row pointing at the file whether or not it exists, and returns the new row's
     * URI from the provider.
     */
    public static Uri insertRow(Context context, File file, int length, long timeAdded) {
        ContentValues values = new ContentValues();
        values.put("recording_name", file.getName());
        values.put("file_path", file.getAbsolutePath());
        values.put("length", length);
        values.put("time_added", timeAdded);
        return context.getContentResolver().insert(RecordProvider.CONTENT_URI, values);
    }

    /** The library's rows, newest first. */
    public static Cursor rows(Context context) {
        return context.getContentResolver().query(RecordProvider.CONTENT_URI, null, null, null,
                "time_added DESC");
    }

    /** Clicks the entry of the open popup menu with the given title. */
    public static void clickPopupItem(Context context, String title) {
        // The last view the window manager holds is the most recently added window, taken to be
        // the open popup.
        List<View> views = ((ShadowWindowManagerImpl) shadowOf(
                context.getSystemService(WindowManager.class))).getViews();
        ListView list = findList(views.get(views.size() - 1));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i).toString())) {
                // The item is matched by its toString text; idle lets the click's effects run
                // before returning.
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null when there is none.
     */
    public static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
