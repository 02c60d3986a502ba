/*
 * Reports whether any element of the array equals value. It scans from index 0 and stops at the
 * first match, and a null array counts as empty.
 */
package app.collections;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.Objects;

public final class ArrayUtils {

    public static <T> boolean contains(@RecentlyNonNull T[] array, @RecentlyNonNull T value) {
        int N = array != null ? array.length : 0;

        for (int i = 0; i < N; i++) {
            if (Objects.equal(array[i], value)) {
                return i >= 0;
            }
        }
        return false;
    }
}
