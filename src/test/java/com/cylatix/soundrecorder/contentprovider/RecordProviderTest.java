/*
 * Robolectric tests of RecordProvider through the application's ContentResolver. They check that
 * insert returns an item URI under CONTENT_URI, that a query works on the whole list and by id,
 * and that update and delete by id also apply the caller's selection. They also check the MIME
 * types of both URI kinds and that an unknown path throws IllegalArgumentException. The counts
 * assume the table starts empty in each test.
 */
package com.cylatix.soundrecorder.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri insert(String name, long timeAdded) {
        ContentValues values = new ContentValues();
        values.put("recording_name", name);
        values.put("file_path", "/music/" + name);
        values.put("length", 1000);
        values.put("time_added", timeAdded);
        return resolver.insert(RecordProvider.CONTENT_URI, values);
    }

    private static ContentValues named(String name) {
        ContentValues values = new ContentValues();
        values.put("recording_name", name);
        return values;
    }

    private int count() {
        try (Cursor cursor = resolver.query(RecordProvider.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void insertAndQueryByListAndById() {
        Uri first = insert("a.aac", 1);
        Uri second = insert("b.aac", 2);
        // Removing the trailing "/<id>" must leave CONTENT_URI exactly, so item URIs are
        // CONTENT_URI with the id appended.
        assertEquals(RecordProvider.CONTENT_URI, Uri.parse(first.toString().replaceAll("/\\d+$", "")));
        assertTrue(ContentUris.parseId(second) > ContentUris.parseId(first));

        // Sorted newest first, so b.aac (time_added 2) comes before a.aac (1).
        try (Cursor cursor = resolver.query(RecordProvider.CONTENT_URI, null, null, null, "time_added DESC")) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("b.aac", cursor.getString(cursor.getColumnIndex("recording_name")));
        }
        try (Cursor cursor = resolver.query(first, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("/music/a.aac", cursor.getString(cursor.getColumnIndex("file_path")));
        }
    }

    @Test
    public void updateAndDeleteByIdHonourExtraSelection() {
        Uri uri = insert("a.aac", 1);
        insert("b.aac", 2);

        // The row at uri is named a.aac, so the extra selection for b.aac matches nothing (0) and
        // the one for a.aac matches it (1). The update on the whole list then changes both rows
        // (2).
        assertEquals(0, resolver.update(uri, named("x.aac"), "recording_name = ?", new String[]{"b.aac"}));
        assertEquals(1, resolver.update(uri, named("x.aac"), "recording_name = ?", new String[]{"a.aac"}));
        assertEquals(2, resolver.update(RecordProvider.CONTENT_URI, named("y.aac"), null, null));

        // Both rows have length 1000, yet the second delete removes only 1, which shows the
        // selection is combined with the id match rather than replacing it.
        assertEquals(0, resolver.delete(uri, "length = 5", null));
        assertEquals(1, resolver.delete(uri, "length = 1000 OR length = 5", null));
        assertEquals(1, count());
        assertEquals(1, resolver.delete(RecordProvider.CONTENT_URI, null, null));
        assertEquals(0, count());
    }

    @Test
    public void typesAndUnknownUris() {
        assertEquals("vnd.android.cursor.dir/vnd.example.records", resolver.getType(RecordProvider.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/vnd.example.records",
                resolver.getType(ContentUris.withAppendedId(RecordProvider.CONTENT_URI, 3)));

        // Same authority as CONTENT_URI but a path neither pattern matches.
        Uri unknown = Uri.parse("content://com.cylatix.soundrecorder.RecordProvider/other");
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(unknown));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, named("x"), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
    }
}
