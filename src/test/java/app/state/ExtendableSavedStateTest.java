/*
 * Writes an ExtendableSavedState holding two named Bundles into a Parcel, reads it back through
 * CREATOR, and checks the super state and both bundles' contents.
 */
package app.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.os.Parcel;

import androidx.customview.view.AbsSavedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtendableSavedStateTest {

    @Test
    public void statesSurviveAParcel() {
        ExtendableSavedState state = new ExtendableSavedState(AbsSavedState.EMPTY_STATE);
        Bundle first = new Bundle();
        first.putInt("count", 3);
        Bundle second = new Bundle();
        second.putString("name", "memo");
        state.states.put("first", first);
        state.states.put("second", second);

        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first written byte.
        parcel.setDataPosition(0);
        ExtendableSavedState restored = ExtendableSavedState.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // EMPTY_STATE comes back as the same object, not as an equal copy.
        assertSame(AbsSavedState.EMPTY_STATE, restored.getSuperState());
        assertEquals(2, restored.states.size());
        assertEquals(3, restored.states.get("first").getInt("count"));
        assertEquals("memo", restored.states.get("second").getString("name"));
    }
}
