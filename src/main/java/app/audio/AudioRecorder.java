/*
 * Records the microphone into a new file in the save folder and adds each finished recording to
 * the library. startRecording names the file from the current local time to the second and sets up
 * a mono AAC MediaRecorder whose sample rate and bitrate come from the quality preference. It then
 * starts a main-thread loop that feeds the peak amplitude to the visualizer. stopRecording
 * measures the elapsed time, stops and releases the recorder, and inserts a row through
 * LibraryScanner. A non-null mediaRecorder is the whole recording state, so every path that ends a
 * recording goes through release.
 */
package app.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import app.library.LibraryScanner;
import app.util.AppPrefs;

import com.visualizer.amplitude.AudioRecordView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Records the microphone to ADTS AAC files in the save folder and adds each recording to the
 * library. There is one recorder per app.
 */
public class AudioRecorder {

    /**
     * Told when a recording cannot start or stop.
     */
    public interface RecordErrorListener {
        void onRecordError();
    }

    private static final String TAG = AudioRecorder.class.getSimpleName();

    /**
     * Time between amplitude samples, so the visualizer gets about ten values a second.
     */
    private static final int AMPLITUDE_INTERVAL_MS = 100;

    private static AudioRecorder instance;

    private final Context context;
    private final List<RecordErrorListener> errorListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself until release removes it, so the loop keeps running even while no visualizer
     * is set; the null checks only skip the sample.
     */
    private final Runnable amplitudeUpdate = new Runnable() {
        @Override
        public void run() {
            if (mediaRecorder != null && visualizer != null) {
                visualizer.update(mediaRecorder.getMaxAmplitude());
            }
            handler.postDelayed(this, AMPLITUDE_INTERVAL_MS);
        }
    };

    private MediaRecorder mediaRecorder;
    private AudioRecordView visualizer;
    private File outputFile;
    private long startTime;

    private AudioRecorder(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context rather than the caller's, so the shared instance does not hold
     * on to an activity; synchronized so that concurrent first calls still build only one
     * instance.
     */
    public static synchronized AudioRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new AudioRecorder(context.getApplicationContext());
        }
        return instance;
    }

    public void addErrorListener(RecordErrorListener listener) {
        errorListeners.add(listener);
    }

    public void removeErrorListener(RecordErrorListener listener) {
        errorListeners.remove(listener);
    }

    public void setVisualizer(AudioRecordView visualizer) {
        this.visualizer = visualizer;
    }

    public boolean isRecording() {
        return mediaRecorder != null;
    }

    /**
     * On any failure the recorder is released, no row is written and listeners are told
     * afterwards; the output file name has no counter, so it changes only from one second to the
     * next.
     */
    public void startRecording() {
        File dir = new File(AppPrefs.getSavePath(context));
        outputFile = new File(dir,
                new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".aac");
        boolean highQuality = AppPrefs.isHighQuality(context);
        // Created before the try so that release in the catch has something to free, and
        // isRecording already reports true while setup runs.
        mediaRecorder = new MediaRecorder();
        try {
            // The folder check throws inside the try, so a save path that cannot be created takes
            // the same error path as a recorder failure.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            // MediaRecorder needs this order: source, then output format, then encoder and its
            // parameters, then the file, then prepare and start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioChannels(1);
            // High quality gives 44100 Hz at 192 kb/s; otherwise 22050 Hz at 64 kb/s.
            mediaRecorder.setAudioSamplingRate(highQuality ? 44100 : 22050);
            mediaRecorder.setAudioEncodingBitRate(highQuality ? 192000 : 64000);
            mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "startRecording: failed", e);
            release();
            notifyError();
            return;
        }
        // Taken after start succeeds, so setup time is not counted; elapsedRealtime is unaffected
        // by wall-clock changes.
        startTime = SystemClock.elapsedRealtime();
        // The first sample is posted at once, and later samples follow every
        // AMPLITUDE_INTERVAL_MS.
        handler.post(amplitudeUpdate);
    }

    public void stopRecording() {
        if (mediaRecorder == null) {
            return;
        }
        // Elapsed milliseconds; for example, a start at 10000 and a stop at 11500 store a length
        // of 1500.
        int length = (int) (SystemClock.elapsedRealtime() - startTime);
        if (visualizer != null) {
            visualizer.recreate();
        }
        try {
            // stop throws when no valid audio was captured; the partial file is then deleted and
            // no row is added.
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "stopRecording: failed", e);
            release();
            outputFile.delete();
            notifyError();
            return;
        }
        release();
        // The row gets the wall-clock time of the stop, in milliseconds since the epoch, as its
        // time added.
        new LibraryScanner(context).insertRecording(outputFile, length, System.currentTimeMillis());
    }

    /**
     * Safe to call when not recording; it always ends the amplitude loop, and clearing the field
     * makes isRecording false.
     */
    public void release() {
        handler.removeCallbacks(amplitudeUpdate);
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * Tells the listeners on the main thread once the current call has returned, so that a caller
     * that updates its views after starting sees the error last.
     */
    private void notifyError() {
        handler.post(() -> {
            // Iterates over a copy so that a listener can remove itself from inside onRecordError.
            for (RecordErrorListener listener : new ArrayList<>(errorListeners)) {
                listener.onRecordError();
            }
        });
    }
}
