/*
 * Holds an ExoPlayer Cue together with the start and end of its display span in microseconds, as
 * fixed fields read directly within the package.
 */
package app.cues;

import com.google.android.exoplayer2.text.Cue;

/**
 * A cue with the time span, in microseconds, in which it shows.
 */
final class TimedCue {

    final Cue cue;
    final long startTime;
    final long endTime;

    TimedCue(Cue cue, long startTime, long endTime) {
        this.cue = cue;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
