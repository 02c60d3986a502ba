/*
 * Holds a fixed set of timed subtitle cues and answers ExoPlayer's Subtitle queries: which event
 * times exist, which one comes next, and which cues show at a given time. The constructor copies
 * the cues and records each cue's start and end in a paired bounds array, plus a sorted copy of
 * those times used for event lookups. getCues scans the paired array, and cues without a line are
 * given stacked line numbers by start time.
 */
package app.cues;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;

final class CueList implements Subtitle {
    // fields
    private final List<TimedCue> cues;
    /**
     * Start of cue i sits at 2*i and its end at 2*i+1, in the same order as cues, so getCues can
     * pair bounds with cues by index.
     */
    private final long[] cueBounds;
    /**
     * Every start and end time sorted ascending, duplicates kept; event indices from
     * getNextEventTimeIndex and getEventTime refer to this array.
     */
    private final long[] sortedBounds;

    // constructor
    public CueList(List<TimedCue> timedCues) {
        this.cues = Collections.unmodifiableList(new ArrayList<>(timedCues));
        this.cueBounds = new long[2 * timedCues.size()];

        for (int i = 0; i < timedCues.size(); i++) {
            TimedCue timedCue = timedCues.get(i);
            int boundIndex = i * 2;
            this.cueBounds[boundIndex] = timedCue.startTime;
            this.cueBounds[boundIndex + 1] = timedCue.endTime;
        }

        this.sortedBounds = Arrays.copyOf(this.cueBounds, this.cueBounds.length);
        Arrays.sort(this.sortedBounds);
    }

    private static int compareByStart(TimedCue first, TimedCue second) {
        return Long.compare(first.startTime, second.startTime);
    }

    @Override
    public int getNextEventTimeIndex(long currentTime) {
        // With inclusive false this finds the first time strictly after currentTime, e.g. {1000,
        // 2000, 3000} at 2000 gives index 2; with stayInBounds false it returns the array length
        // when none is later.
        int i = Util.binarySearchCeil(this.sortedBounds, currentTime, false, false);
        return i >= this.sortedBounds.length ? -1 : i;
    }

    @Override
    public long getEventTime(int nextIndex) {
        Assertions.checkArgument(nextIndex >= 0);
        Assertions.checkArgument(nextIndex < this.sortedBounds.length);
        return this.sortedBounds[nextIndex];
    }

    @Override
    public List<Cue> getCues(long time) {
        List<Cue> normalSubtitles = new ArrayList<>();
        List<TimedCue> linelessCues = new ArrayList<>();

        for (int i = 0; i < cues.size(); i++) {
            int boundIndex = i * 2;
            // Start is inclusive and end exclusive, so a cue ending at t is already hidden at t.
            if (cueBounds[boundIndex] <= time && time < cueBounds[boundIndex + 1]) {
                TimedCue timedCue = cues.get(i);
                Cue cue = timedCue.cue;
                // cues without a line are collected and given one in start order below
                if (cue.line == Cue.DIMEN_UNSET) {
                    linelessCues.add(timedCue);
                    continue;
                }
                normalSubtitles.add(cue);
            }
        }

        Collections.sort(linelessCues, (a, b) -> compareByStart(a, b));

        for (int i = 0; i < linelessCues.size(); i++) {
            // Lines -1, -2, ... count up from the bottom in start order, e.g. cues starting at 1s
            // and 2s get lines -1 and -2, so the earliest sits lowest.
            normalSubtitles.add(linelessCues.get(i).cue.buildUpon().setLine(-1 - i, Cue.LINE_TYPE_NUMBER).build());
        }

        return normalSubtitles;

    }

    @Override
    public int getEventTimeCount() {
        return sortedBounds.length;
    }
}
