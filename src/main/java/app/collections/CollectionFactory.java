/*
 * Builds read-only lists, sets and maps from a few arguments or from arrays. Zero or one element
 * returns the shared empty or singleton collection from Collections. Larger inputs are filled into
 * a mutable collection from newArraySet or newArrayMap and returned wrapped by
 * Collections.unmodifiable*, so callers cannot change them through the returned reference.
 */
package app.collections;

import androidx.annotation.RecentlyNonNull;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CollectionFactory {

    @Deprecated
    public static @RecentlyNonNull <T> List<T> emptyList() {
        return Collections.emptyList();
    }

    @Deprecated
    public static @RecentlyNonNull <T> List<T> listOfOne(@RecentlyNonNull T value) {
        return Collections.singletonList(value);
    }

    @Deprecated
    public static @RecentlyNonNull <T> List<T> listOfVarargs(@RecentlyNonNull T... items) {
        // The default case wraps Arrays.asList(items), which is backed by the items array rather
        // than a copy, so later writes to that array show through the list.
        switch (items.length) {
            case 0:
                return emptyList();

            case 1:
                return listOfOne(items[0]);

            default:
                return Collections.unmodifiableList(Arrays.asList(items));
        }
    }

    /**
     * A repeated key overwrites the earlier entry, so mapOfThree("a", 1, "a", 2, "b", 3) yields a
     * map of size 2 with "a" mapped to 2.
     */
    public static @RecentlyNonNull <K, V> Map<K, V> mapOfThree(@RecentlyNonNull K key0,
            @RecentlyNonNull V value0, @RecentlyNonNull K key1, @RecentlyNonNull V value1,
            @RecentlyNonNull K key2, @RecentlyNonNull V value2) {
        Map<K, V> map = newArrayMap(3, false);
        map.put(key0, value0);
        map.put(key1, value1);
        map.put(key2, value2);
        return Collections.unmodifiableMap(map);
    }

    public static @RecentlyNonNull <K, V> Map<K, V> mapOfArrays(@RecentlyNonNull K[] keys,
            @RecentlyNonNull V[] values) {
        int keysLength = keys.length;
        int valuesLength = values.length;
        // Keys and values are paired by index, so both arrays must have the same length. For
        // example, lengths 2 and 3 throw with the message ending "2 != 3".
        if (keysLength != valuesLength) {
            throw new IllegalArgumentException(
                    "Key and values array lengths not equal: " + keysLength + " != " + valuesLength);
        }
        switch (keysLength) {
            case 0:
                return Collections.emptyMap();

            case 1:
                return Collections.singletonMap(keys[0], values[0]);

            default:
                Map<K, V> map = newArrayMap(keysLength, false);
                for (int i = 0; i < keys.length; i++) {
                    map.put(keys[i], values[i]);
                }
                return Collections.unmodifiableMap(map);
        }
    }

    @Deprecated
    public static @RecentlyNonNull <T> Set<T> setOfThree(@RecentlyNonNull T value0,
            @RecentlyNonNull T value1, @RecentlyNonNull T value2) {
        Set<T> set = newArraySet(3, false);
        set.add(value0);
        set.add(value1);
        set.add(value2);
        return Collections.unmodifiableSet(set);
    }

    @Deprecated
    public static @RecentlyNonNull <T> Set<T> setOfVarargs(@RecentlyNonNull T... items) {
        // Cases 2 to 4 add items one by one to a set sized for them. Equal items collapse, so
        // setOfVarargs(a, a, b, b) holds two elements.
        switch (items.length) {
            case 0:
                return Collections.emptySet();

            case 1:
                return Collections.singleton(items[0]);

            case 2:
                T first = items[0];
                T second = items[1];
                Set<T> pairSet = newArraySet(2, false);
                pairSet.add(first);
                pairSet.add(second);
                return Collections.unmodifiableSet(pairSet);

            case 3:
                return setOfThree(items[0], items[1], items[2]);

            case 4:
                T value0 = items[0];
                T value1 = items[1];
                T value2 = items[2];
                T value3 = items[3];
                Set<T> set = newArraySet(4, false);
                set.add(value0);
                set.add(value1);
                set.add(value2);
                set.add(value3);
                return Collections.unmodifiableSet(set);

            default:
                Set<T> setVarargs = newArraySet(items.length, false);
                Collections.addAll(setVarargs, items);
                return Collections.unmodifiableSet(setVarargs);
        }
    }

    /**
     * Every caller in this class passes immutable = false, which gives a load factor of 1.0 and an
     * ArraySet for up to 256 elements. A size of 3 gives ArraySet(3), and a size of 300 gives
     * HashSet(300, 1.0f). newArrayMap is also always called with false.
     */
    private static <T> Set<T> newArraySet(int size, boolean immutable) {
        float loadFactor = immutable ? 0.75f : 1.0f;
        return (size <= (immutable ? 128 : 256)) ? new ArraySet<T>(size) : new HashSet<T>(size, loadFactor);
    }

    private static <K, V> Map<K, V> newArrayMap(int size, boolean immutable) {
        // Up to 256 entries use ArrayMap. Larger maps get a HashMap sized like the HashSet in
        // newArraySet, so they never resize while being filled.
        return (size <= 256) ? new ArrayMap<K, V>(size) : new HashMap<>(size, 1.0f);
    }
}
