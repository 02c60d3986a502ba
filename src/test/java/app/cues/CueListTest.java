/*
 * Tests CueList with three timed cues: which cues show at a given time, how cues without a line
 * are placed, and how the sorted event times are searched.
 */
package app.cues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.android.exoplayer2.text.Cue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CueListTest {

    private static TimedCue cue(String text, float line, long start, long end) {
        Cue.Builder builder = new Cue.Builder().setText(text);
        // Leaving the line unset gives a cue with no line of its own.
        if (line != Cue.DIMEN_UNSET) {
            builder.setLine(line, Cue.LINE_TYPE_NUMBER);
        }
        return new TimedCue(builder.build(), start, end);
    }

    private final CueList cues = new CueList(Arrays.asList(
            cue("placed", 2, 0, 5), cue("late", Cue.DIMEN_UNSET, 2, 8), cue("early", Cue.DIMEN_UNSET, 1, 8)));

    private static String describe(List<Cue> shown) {
        StringBuilder text = new StringBuilder();
        for (Cue cue : shown) {
            text.append(cue.text).append('@').append((int) cue.line).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void cuesShownAtATimeWithLinelessOnesStackedByStart() {
        assertEquals("placed@2", describe(cues.getCues(0)));
        // At time 3 all three cues show; the two without a line get negative lines by start time,
        // so early (start 1) gets -1 and late (start 2) gets -2.
        assertEquals("placed@2 early@-1 late@-2", describe(cues.getCues(3)));
        assertEquals("early@-1 late@-2", describe(cues.getCues(5)));
        // At time 8 nothing shows, so end times are exclusive.
        assertEquals("", describe(cues.getCues(8)));
    }

    @Test
    public void eventTimesFollowSortedBounds() {
        // The bounds sort to 0, 1, 2, 5, 8, 8 and the repeated 8 is kept, giving 6 event times;
        // index 3 holds 5.
        assertEquals(6, cues.getEventTimeCount());
        // The next event index is the first whose time is greater than the given time: after 0 it
        // is index 1, after 5 it is index 4, and after 8 there is none, so -1.
        assertEquals(1, cues.getNextEventTimeIndex(0));
        assertEquals(4, cues.getNextEventTimeIndex(5));
        assertEquals(-1, cues.getNextEventTimeIndex(8));
        assertEquals(5, cues.getEventTime(3));
        assertThrows(IllegalArgumentException.class, () -> cues.getEventTime(6));
        assertThrows(IllegalArgumentException.class, () -> cues.getEventTime(-1));
    }
}
