/*
 * Unit tests for ArrayUtils and CollectionFactory. They check that contains tolerates a null
 * array, that lists view their input array without copying, that sets drop duplicates, and that
 * maps keep the last value for a repeated key and reject arrays of different lengths. All results
 * must refuse writes.
 */
package app.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionsTest {

    @Test
    public void arrayUtilsContains() {
        assertTrue(ArrayUtils.contains(new String[]{"a", "b"}, "b"));
        assertFalse(ArrayUtils.contains(new String[]{"a", "b"}, "c"));
        // A null array gives false rather than throwing.
        assertFalse(ArrayUtils.contains(null, "a"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void listsAreUnmodifiableViews() {
        assertEquals(Collections.emptyList(), CollectionFactory.listOfVarargs());
        assertEquals(List.of("a"), CollectionFactory.listOfVarargs("a"));
        String[] items = {"a", "b", "c"};
        List<String> list = CollectionFactory.listOfVarargs(items);
        // The change to the array after the call shows in the list, so the list is a view over the
        // array, not a copy.
        items[0] = "z";
        assertEquals(List.of("z", "b", "c"), list);
        assertThrows(UnsupportedOperationException.class, () -> list.add("d"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void setsCollapseDuplicatesAndRefuseWrites() {
        assertEquals(0, CollectionFactory.setOfVarargs().size());
        assertEquals(1, CollectionFactory.setOfVarargs("a").size());
        assertEquals(1, CollectionFactory.setOfVarargs("a", "a").size());
        assertEquals(2, CollectionFactory.setOfVarargs("a", "b", "a").size());
        Set<String> four = CollectionFactory.setOfVarargs("a", "b", "c", "d");
        assertEquals(Set.of("a", "b", "c", "d"), four);
        assertThrows(UnsupportedOperationException.class, () -> four.add("e"));
        // 300 values with i % 299 give 0 to 298 plus a second 0, so 299 distinct elements remain.
        List<Integer> many = new ArrayList<>();
        for (int i = 0; i < 300; i++) {
            many.add(i % 299);
        }
        Set<Integer> large = CollectionFactory.setOfVarargs(many.toArray(new Integer[0]));
        assertEquals(299, large.size());
        assertThrows(UnsupportedOperationException.class, () -> large.remove(1));
    }

    @Test
    public void mapsKeepLastValueAndCheckLengths() {
        // Key "a" appears twice, and the later value 3 wins.
        Map<String, Integer> three = CollectionFactory.mapOfThree("a", 1, "b", 2, "a", 3);
        assertEquals(Map.of("a", 3, "b", 2), three);
        assertThrows(UnsupportedOperationException.class, () -> three.put("c", 4));
        assertEquals(Map.of(), CollectionFactory.mapOfArrays(new String[0], new Integer[0]));
        assertEquals(Map.of("a", 1), CollectionFactory.mapOfArrays(new String[]{"a"}, new Integer[]{1}));
        assertEquals(Map.of("a", 1, "b", 2),
                CollectionFactory.mapOfArrays(new String[]{"a", "b"}, new Integer[]{1, 2}));
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> CollectionFactory.mapOfArrays(new String[]{"a", "b", "c"}, new Integer[]{1, 2}));
        // The message gives the key count first: 3 keys against 2 values.
        assertEquals("Key and values array lengths not equal: 3 != 2", error.getMessage());
    }
}
