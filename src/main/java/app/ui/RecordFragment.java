/*
 * Drives a single record/stop button: each tap reads the recorder's current state and either
 * starts recording with a running chronometer and a kept-on screen, or stops it and restores the
 * idle prompt. The recorder is fetched in onCreate and shared with an error listener that resets
 * the same views when recording fails. Views are bound in onCreateView, so the click and error
 * paths rely on that having run first.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cylatix.soundrecorder.R;
import com.visualizer.amplitude.AudioRecordView;

import app.audio.AudioRecorder;
import app.util.ToastHelper;

public class RecordFragment extends Fragment {

    private static final String TAG = RecordFragment.class.getSimpleName();

    /**
     * Obtained from AudioRecorder.getInstance with the hosting activity; the fragment only reads
     * and toggles its recording state and hands it the visualizer view.
     */
    private AudioRecorder recorder;

    private FloatingActionButton recordButton = null;

    private Chronometer timer = null;

    private TextView statusText;

    /**
     * Cached in onCreate and used both for the keep-screen-on window flag and as the context for
     * error toasts.
     */
    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        this.activity = getActivity();
        // The error listener added here is removed in onDestroy(). Keep the two calls paired.
        this.recorder = AudioRecorder.getInstance(this.activity);
        this.recorder.addErrorListener(this.errorListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_record, container, false);
        this.timer = (Chronometer) v.findViewById(R.id.chronometer);
        this.statusText = (TextView) v.findViewById(R.id.recording_status_text);
        AudioRecordView arView = (AudioRecordView) v.findViewById(R.id.audioRecordView);
        // Each inflation hands its freshly created visualizer view to the recorder.
        this.recorder.setVisualizer(arView);

        this.recordButton = (FloatingActionButton) v.findViewById(R.id.btnRecord);
        this.recordButton.setOnClickListener(view -> onRecordClick(view));
        return v;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        recorder.removeErrorListener(this.errorListener);
        super.onDestroy();
    }

    private void onRecordClick(View view) {
        // The target state is the opposite of the recorder's: if it reports not recording, this is
        // true and the tap starts recording; if it reports recording, this is false and the tap
        // stops it.
        final boolean isRecording = !recorder.isRecording();
        setRecording(isRecording);
    }

    private void setRecording(boolean recording) {
        if (recording) {
            recordButton.setImageResource(R.drawable.ic_stop);
            // Resetting the base to now before start() makes the chronometer count up from zero
            // for this take.
            timer.setBase(SystemClock.elapsedRealtime());
            timer.start();
            recorder.startRecording();
            // keep the screen on while recording
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            statusText.setVisibility(View.INVISIBLE);
        } else {
            recorder.stopRecording();
            resetRecordingUi();
        }
    }

    private void resetRecordingUi() {
        recordButton.setImageResource(R.drawable.ic_mic_white_36dp);
        timer.stop();
        // Setting the base after stop() leaves the stopped chronometer showing zero instead of the
        // last take's length.
        timer.setBase(SystemClock.elapsedRealtime());
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(getString(R.string.record_prompt_start));
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Held in a field rather than passed inline, so the same instance given to addErrorListener
     * can later be passed to removeErrorListener.
     */
    private final AudioRecorder.RecordErrorListener errorListener = new AudioRecorder.RecordErrorListener() {
        @Override
        public void onRecordError() {
            ToastHelper.show(activity, R.string.toast_record_error);
            // The toast always shows, but the views are reset only when isAdded() holds.
            if (isAdded()) {
                resetRecordingUi();
            }
        }
    };
}
