/*
 * Carries a string-keyed map of Bundles through a Parcel alongside the parent saved state.
 * writeToParcel writes the parent state, then the entry count, then the keys as a string array,
 * then the Bundles as a typed array, keeping the same index order. The private Parcel constructor
 * reads these back in exactly that order and rebuilds the map, so the two sides must always change
 * together.
 */
package app.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

/**
 * A {@link android.os.Parcelable} holding saved {@link android.os.Bundle} states by key.
 */
public class ExtendableSavedState extends AbsSavedState {

    /**
     * The class-loader variant passes the given loader to AbsSavedState for reading the parent
     * state, and the plain variant passes null.
     */
    public static final Creator<ExtendableSavedState> CREATOR =
            new ClassLoaderCreator<ExtendableSavedState>() {

                @Override
                public ExtendableSavedState createFromParcel(Parcel parcel) {
                    return new ExtendableSavedState(parcel, null);
                }

                @Override
                public ExtendableSavedState createFromParcel(Parcel parcel, ClassLoader classLoader) {
                    return new ExtendableSavedState(parcel, classLoader);
                }

                @Override
                public ExtendableSavedState[] newArray(int size) {
                    return new ExtendableSavedState[size];
                }
            };

    /**
     * This map is public and mutable. Callers put Bundles here before the state is written and
     * read them back after it is recreated.
     */
    public final SimpleArrayMap<String, Bundle> states;

    private ExtendableSavedState(Parcel source, ClassLoader classLoader) {
        super(source, classLoader);

        int size = source.readInt();
        String[] keys = new String[size];
        source.readStringArray(keys);

        Bundle[] values = new Bundle[size];
        source.readTypedArray(values, Bundle.CREATOR);

        this.states = new SimpleArrayMap<>(size);
        for (int i = 0; i < size; i++) {
            this.states.put(keys[i], values[i]);
        }
    }

    public ExtendableSavedState(Parcelable superState) {
        super(superState);

        this.states = new SimpleArrayMap<>();
    }

    @Override
    public String toString() {
        return "ExtendableSavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " states=" + states + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        final int size = states.size();
        dest.writeInt(size);

        final String[] keys = new String[size];
        final Bundle[] values = new Bundle[size];

        // keyAt and valueAt share the index i, which keeps each key aligned with its Bundle across
        // the two arrays.
        for (int i = 0; i < size; i++) {
            keys[i] = this.states.keyAt(i);
            values[i] = this.states.valueAt(i);
        }

        dest.writeStringArray(keys);
        dest.writeTypedArray(values, 0);
    }
}
