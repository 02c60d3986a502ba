/*
 * Content provider for the saved recordings table, opened once in onCreate through
 * RecordDatabaseHelper and kept open as a writable database. Its URI matcher separates the whole
 * table (saved_recordings) from one row (saved_recordings/<number>). Single-row calls turn the
 * trailing number into an _id condition, added to any caller selection with AND. Delete, insert
 * and update call notifyChange, and query registers its cursor for changes on the queried URI, so
 * open cursors see those changes.
 */
package com.cylatix.soundrecorder.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class RecordProvider extends ContentProvider {

    //##############################Const################################################
    private static final String TAG = RecordProvider.class.getSimpleName();

    /**
     * Must equal the authority under which the provider is declared, or content URIs built from
     * CONTENT_URI will not resolve to it.
     */
    private static final String AUTHORITY = "com.cylatix.soundrecorder." + RecordProvider.class.getSimpleName();

    private static final String BASE_URI_STRING = "content://" + AUTHORITY + "/saved_recordings";

    public static final Uri CONTENT_URI = Uri.parse(BASE_URI_STRING);

    /**
     * Codes returned by URI_MATCHER for the whole-table and single-row forms.
     */
    private static final int SAVED_RECORDINGS = 1;
    private static final int SAVED_RECORDINGS_ID = 2;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private Context context;
    private SQLiteDatabase database;

    static {
        URI_MATCHER.addURI(AUTHORITY, "saved_recordings", SAVED_RECORDINGS);
        // The # wildcard matches only numeric segments, so saved_recordings/abc matches nothing.
        URI_MATCHER.addURI(AUTHORITY, "saved_recordings/#", SAVED_RECORDINGS_ID);
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        int count = 0;
        switch (URI_MATCHER.match(uri)) {
            case SAVED_RECORDINGS:
                count = database.delete("saved_recordings",
                        s, strings);
                break;
            case SAVED_RECORDINGS_ID:
                String id = uri.getPathSegments().get(1);
                // With s = "length > 0" this deletes where _id = 7 AND (length > 0); the
                // parentheses keep an OR inside s from escaping the id condition.
                count = database.delete("saved_recordings",
                        "_id" + " = " + id + (!TextUtils.isEmpty(s) ? " AND "
                                + '(' + s + ')' : ""), strings);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notifies observers even when no row was deleted.
        context.getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case SAVED_RECORDINGS:
                return "vnd.android.cursor.dir/vnd.example.records";
            case SAVED_RECORDINGS_ID:
                return "vnd.android.cursor.item/vnd.example.records";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The URI is not matched here and appears only in the error message. SQLiteDatabase.insert
        // returns -1 on failure, which leads to the exception below.
        long id = database.insert("saved_recordings", "", values);
        Log.d(TAG, "insert: rowID = " + id);
        if (id > 0) {
            // The returned URI is CONTENT_URI plus the new row id, e.g. .../saved_recordings/12,
            // the same form the single-row cases of delete and update accept.
            Uri result = ContentUris.withAppendedId(CONTENT_URI, id);
            context.getContentResolver().notifyChange(result, null);
            return result;
        } else {
            throw new SQLException("Failed to add a record into " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // Opens the database as soon as the provider is created; every other method uses the
        // database field without checking it for null.
        context = getContext();
        RecordDatabaseHelper dbHelper = new RecordDatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return database != null;
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("saved_recordings");
        switch (URI_MATCHER.match(uri)) {
            // A single-row URI limits the query to that _id. Any other URI, matched or not, falls
            // to default and queries the whole table with only the caller's selection.
            case SAVED_RECORDINGS_ID:
                qb.appendWhere("_id"
                        + "=" + uri.getPathSegments().get(1));
                break;
            default:
                break;
        }
        Cursor c = qb.query(database, strings, s, strings1, null, null, sortOrder);
        // register to watch a content URI for changes
        c.setNotificationUri(context.getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String s, String[] strings) {
        int count = 0;
        switch (URI_MATCHER.match(uri)) {
            case SAVED_RECORDINGS:
                Log.d(TAG, "update: record");
                count = database.update("saved_recordings", values, s, strings);
                Log.d(TAG, "update: count = " + count);
                break;
            case SAVED_RECORDINGS_ID:
                count = database.update("saved_recordings", values,
                        "_id" + " = " + uri.getPathSegments().get(1) +
                                (!TextUtils.isEmpty(s) ? " AND " + '(' + s + ')' : ""), strings);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Unlike delete, observers are notified only when at least one row changed.
        if (count != 0) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
