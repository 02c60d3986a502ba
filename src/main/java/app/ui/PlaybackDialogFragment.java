/*
 * Plays one saved recording in a dialog with a play button, a seek bar, and elapsed and total time
 * labels. newInstance packs the Recording into the arguments, onCreate reads its name, path and
 * length, and onCreateDialog builds the view. The ExoPlayer is created lazily by the first play
 * press or seek-bar drop and is released on dismiss. Its listener performs the deferred seek and
 * start once media is ready and rewinds at the end. While playing, SeekBarUpdateHandler refreshes
 * the bar every 500 ms, pausing during drags and resuming after seeks.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.LightingColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.util.Recording;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cylatix.soundrecorder.R;
import com.cylatix.soundrecorder.activities.MainActivity;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import com.google.android.exoplayer2.util.Util;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;

public class PlaybackDialogFragment extends DialogFragment {

    private static final String LOG_TAG = PlaybackDialogFragment.class.getSimpleName();

    private String filePath;
    private String fileName;
    private TextView lengthText;
    private TextView currentTimeText;

    /**
     * The total length is split into minutes and the leftover seconds for the mm:ss label. For
     * example, 125000 ms gives 2 and 5, shown as 02:05.
     */
    private long lengthMinutes = 0;
    private long lengthSeconds = 0;

    /**
     * Position in ms to seek to on the first ready state after preparePlayer. A value of 0 means
     * no seek is done.
     */
    private int seekOnReady = 0;
    /**
     * The value 0 or less means the length is unknown. The first ready state fills it from
     * player.getDuration() once play has been requested.
     */
    private int durationMs = 0;

    /**
     * pendingStart is set by preparePlayer and cleared by the first STATE_READY, so the deferred
     * seek and start run once per prepared player.
     */
    private boolean pendingStart;
    /**
     * playOnReady is set only by the first play press. A player created by a seek-bar drop while
     * this is false seeks to the dropped position but does not start.
     */
    private boolean playOnReady;

    private FloatingActionButton playFab;
    private SeekBar seekBar;

    /**
     * Null until the first play press or seek-bar drop, and null again once onDismiss releases it.
     */
    private SimpleExoPlayer player;
    /**
     * Created in onCreate only for a valid item with a path. Its queued messages drive the
     * periodic bar refresh.
     */
    private PlaybackDialogFragment.SeekBarUpdateHandler seekHandler;
    private Activity activity;

    /**
     * The item is stored under recording_item, the same key that onCreate reads back.
     */
    public static PlaybackDialogFragment newInstance(final Recording listItem) {

        PlaybackDialogFragment f = new PlaybackDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable("recording_item", listItem);
        f.setArguments(args);

        return f;
    }

    /**
     * Buffering or idle counts as not playing even with playWhenReady set, so a press in that
     * state goes to startPlayback instead of pausePlayback.
     */
    private boolean isPlaying() {
        // 3 = player ready
        return player != null && player.getPlaybackState() == Player.STATE_READY
                && player.getPlayWhenReady();
    }

    /**
     * The first press finds no player, so it sets playOnReady and prepares from position 0, and
     * the listener starts playback once the media is ready. Later presses toggle between pause and
     * play.
     */
    private void togglePlayback() {
        if (player == null) {
            playOnReady = true;
            preparePlayer(0);
        } else if (isPlaying()) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    private void pausePlayback() {
        if (player != null) {
            player.setPlayWhenReady(false);
            seekHandler.stopUpdates();
        } else {
            Log.w(LOG_TAG, "play: Player is not available");
        }
    }

    /**
     * Only logs when there is no player or it is already playing. Otherwise it resumes playback
     * and schedules the first bar refresh 500 ms later.
     */
    private void startPlayback() {
        if (player != null && !isPlaying()) {
            player.setPlayWhenReady(true);
            seekHandler.startUpdates();
        } else {
            Log.w(LOG_TAG, "play: Player is not available");
        }
    }

    /**
     * Builds a new player on each call, reading filePath as a progressive media source. Playback
     * does not start here. seekOnReady and pendingStart are stored before prepare, so the
     * STATE_READY callback can seek and, if playOnReady is set, start.
     */
    private void preparePlayer(int startPos) {
        Log.d(LOG_TAG, "preparePlayer: startPos = " + startPos);

        player = new SimpleExoPlayer.Builder(activity).build();
        player.addListener(playerListener);

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(activity,
                Util.getUserAgent(activity, "com.cylatix.soundrecorder"));
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(filePath));

        seekOnReady = startPos;
        pendingStart = true;

        player.setMediaSource(mediaSource);

        player.prepare();
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
    }

    /**
     * The listener is removed before release, and player is set to null so isPlaying,
     * togglePlayback and the seek listener all treat playback as not yet created.
     */
    private void releasePlayer() {
        if (player != null) {
            player.removeListener(playerListener);
            player.release();
            player = null;
        } else {
            Log.w(LOG_TAG, "play: Player is not available");
        }
    }

    /**
     * Shows the play arrow when a player exists and playing is false. Every other case shows the
     * pause icon.
     */
    private void updatePlayButton(boolean playing) {
        final int resId;
        if (player != null && !playing) {
            resId = R.drawable.ic_play_arrow;
        } else {
            resId = R.drawable.ic_pause;
        }

        playFab.setImageResource(resId);
    }

    /**
     * Casts the position in ms to int for the bar. A max of 0 or less means the length is still
     * unknown, so the bar and time text are left unchanged. On API 24 and later the move is
     * animated.
     */
    private void updateProgress() {
        int progress = (int) player.getCurrentPosition();
        if (seekBar.getMax() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                seekBar.setProgress(progress, true);
            } else {
                seekBar.setProgress(progress);
            }
            updateTimeText(progress);
        }
    }

    /**
     * Minutes are not wrapped at an hour. For example, 3725000 ms gives 62 minutes and 3725 - 3720
     * = 5 seconds, shown as 62:05.
     */
    private void updateTimeText(int progress) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(progress);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(progress) -
                TimeUnit.MINUTES.toSeconds(minutes);
        String time = String.format(Locale.US, "%02d:%02d", minutes, seconds);

        currentTimeText.setText(time);
    }

    /**
     * This disables the three standard buttons and blocks cancel and outside touches, so only the
     * close button ends the dialog. It keeps the screen on until onStop clears the flag.
     */
    @Override
    public void onStart() {
        super.onStart();

        AlertDialog d = (AlertDialog) getDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        d.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        d.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
        d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        // Clears the keep-screen-on flag that onStart adds, before the base class stops.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog d = super.onCreateDialog(savedInstanceState);

        // preparePlayer, onStart and onStop all use activity.
        this.activity = getActivity();

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View v = getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_media_playback, null);

        final TextView fileNameText = v.findViewById(R.id.file_name_text_view);
        lengthText = v.findViewById(R.id.file_length_text_view);
        currentTimeText = v.findViewById(R.id.current_progress_text_view);
        seekBar = v.findViewById(R.id.seekbar);

        // Using the primary color as both the multiply and add factor tints the progress track and
        // the thumb.
        final LightingColorFilter lcf = new LightingColorFilter(
                getResources().getColor(R.color.primary),
                getResources().getColor(R.color.primary));
        seekBar.getProgressDrawable().setColorFilter(lcf);
        seekBar.getThumb().setColorFilter(lcf);
        seekBar.setMax(durationMs);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d(LOG_TAG, "onProgressChanged: progress = " + progress);
                updateTimeText(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(LOG_TAG, "onStartTrackingTouch: ");
                if (player != null) {
                    seekHandler.stopUpdates();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(LOG_TAG, "onStopTrackingTouch: ");
                if (player != null) {
                    seekHandler.stopUpdates();
                    // Updates resume in the seek discontinuity callback if getPlayWhenReady() holds,
                    // not here.
                    int progress = seekBar.getProgress();
                    player.seekTo(progress);
                } else {
                    preparePlayer(seekBar.getProgress());
                }
            }
        });

        playFab = v.findViewById(R.id.fab_play);
        playFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        });

        fileNameText.setText(fileName);

        final String length = String.format(
                Locale.US,
                "%02d:%02d",
                lengthMinutes,
                lengthSeconds);
        lengthText.setText(length);

        Button close = v.findViewById(R.id.btn_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss leads into onDismiss, which stops the refresh loop and releases the
                // player.
                dismiss();
            }
        });

        builder.setView(v);

        Window window = d.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return builder.create();
    }

    /**
     * Pending bar refreshes are removed before releasePlayer sets player to null, so no queued
     * tick can call updateProgress afterwards. The null check covers fragments closed from
     * onCreate without a handler.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        MainActivity.sendShowAdsBroadcast(requireContext(), 2, null);
        if (seekHandler != null) {
            seekHandler.removeCallbacksAndMessages(null);
        }
        releasePlayer();
        super.onDismiss(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(LOG_TAG, "onCreate: ");

        String message;
        // Only a complete item with a path creates seekHandler. Every other path logs and closes
        // through dismiss().
        if (getArguments() != null) {
            final Recording listItem = getArguments().getParcelable("recording_item");
            if (listItem != null) {
                durationMs = listItem.getLength();
                fileName = listItem.getName();
                filePath = listItem.getFilePath();

                if (filePath == null) {
                    Log.w(LOG_TAG, "onCreate: Item path is null");
                    dismiss();
                    return;
                }

                Log.d(LOG_TAG, "onCreate: duration = " + durationMs);

                lengthMinutes = TimeUnit.MILLISECONDS.toMinutes(durationMs);
                lengthSeconds = TimeUnit.MILLISECONDS.toSeconds(durationMs) -
                        TimeUnit.MINUTES.toSeconds(lengthMinutes);

                seekHandler = new PlaybackDialogFragment.SeekBarUpdateHandler(this);

                return;
            } else {
                message = "onCreate: no item";
            }
        } else {
            message = "onCreate: invalid args";
        }
        Log.w(LOG_TAG, message);
        dismiss();
    }

    /**
     * Reads pendingStart, seekOnReady and playOnReady, as set by preparePlayer and togglePlayback,
     * to finish the deferred work once the media reports ready.
     */
    private final Player.Listener playerListener =
            new Player.Listener() {
                @Override
                @SuppressLint("SwitchIntDef")
                public void onPlaybackStateChanged(int playbackState) {
                    switch (playbackState) {
                        case Player.STATE_READY:
                            // Only the first ready state after preparePlayer does anything here.
                            // Later ready states, such as those after seeks or pauses, pass
                            // through.
                            if (pendingStart) {
                                pendingStart = false;

                                if (seekOnReady != 0) {
                                    player.seekTo(seekOnReady);
                                    seekOnReady = 0;
                                }
                                if (playOnReady) {
                                    // When the item gave no length, the player's duration replaces
                                    // it, rescales the bar and rewrites the total label before
                                    // playback starts.
                                    if (durationMs <= 0) {
                                        durationMs = (int) player.getDuration();
                                        seekBar.setMax(durationMs);
                                        lengthMinutes = TimeUnit.MILLISECONDS.toMinutes(durationMs);
                                        lengthSeconds = TimeUnit.MILLISECONDS.toSeconds(durationMs) -
                                                TimeUnit.MINUTES.toSeconds(lengthMinutes);

                                        final String length = String.format(
                                                Locale.US,
                                                "%02d:%02d",
                                                lengthMinutes,
                                                lengthSeconds);
                                        lengthText.setText(length);
                                    }
                                    startPlayback();
                                }
                            }
                            break;

                        // At the end, playback pauses and rewinds to 0. That seek fires the
                        // discontinuity callback, which moves the bar to 0 but does not restart
                        // refreshes because playWhenReady is now false.
                        case Player.STATE_ENDED:
                            pausePlayback();
                            player.seekTo(0);
                            break;
                    }
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    updatePlayButton(playWhenReady);
                }

                @Override
                public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                    // 1 = discontinuity caused by a seek
                    if (reason == Player.DISCONTINUITY_REASON_SEEK && player != null) {
                        // Refresh the bar at once, then resume periodic updates only while
                        // player.getPlayWhenReady() holds.
                        Log.d(LOG_TAG, "onSeekProcessed: ");
                        updateProgress();

                        if (player.getPlayWhenReady()) {
                            seekHandler.startUpdates();
                        }
                    }
                }
            };

    /**
     * Posts itself a message on the main looper every 500 ms to refresh the fragment's seek bar.
     * The fragment is held through a WeakReference so queued messages do not keep it reachable,
     * and a cleared reference ends the loop.
     */
    private static class SeekBarUpdateHandler extends Handler {

        private static final String LOG_TAG = PlaybackDialogFragment.SeekBarUpdateHandler.class.getSimpleName();
        private static final int SEEK_MSG_WHAT = 1;
        private static final int SEEK_UPDATE_TIMEOUT = 500;

        private final WeakReference<PlaybackDialogFragment> activityRef;

        private SeekBarUpdateHandler(PlaybackDialogFragment activity) {
            super(Looper.getMainLooper());
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Removing any queued tick before posting keeps at most one pending, so repeated calls
         * never stack refreshes.
         */
        private void startUpdates() {
            Log.d(LOG_TAG, "startUpdateSeekBar: ");
            removeMessages(SEEK_MSG_WHAT);
            sendEmptyMessageDelayed(SEEK_MSG_WHAT, SEEK_UPDATE_TIMEOUT);
        }

        private void stopUpdates() {
            Log.d(LOG_TAG, "stopUpdateSeekBar: ");
            removeMessages(SEEK_MSG_WHAT);
        }

        /**
         * Each tick refreshes the bar and schedules the next one, so updates repeat until
         * stopUpdates or onDismiss removes the message.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                final int what = msg.what;
                switch (what) {
                    case SEEK_MSG_WHAT:
                        final PlaybackDialogFragment f = activityRef.get();
                        if (f != null) {
                            f.updateProgress();
                            startUpdates();
                        }
                        break;
                }
            } else {
                Log.e(LOG_TAG, "handleMessage: invalid msg");
            }
        }
    }
}
