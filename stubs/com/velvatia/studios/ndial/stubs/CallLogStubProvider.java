// Stand-in for Android's call log provider, which Robolectric lacks; used by tests and the start runner only.
package com.velvatia.studios.ndial.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;

/**
 * Keeps CallLog.Calls rows in SQLite and serves query, insert and delete on Calls.CONTENT_URI.
 */
public class CallLogStubProvider extends ContentProvider {
    private static final int CALLS = 1;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only the calls path matches, so calls/# URIs, which the platform call log accepts, throw
        // here.
        MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
    }

    private Db db;

    @Override
    public boolean onCreate() {
        db = new Db(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        return db.getReadableDatabase().query("calls", projection, selection, selectionArgs, null, null,
                sortOrder == null ? CallLog.Calls.DEFAULT_SORT_ORDER : sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, db.getWritableDatabase().insertOrThrow("calls", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        return db.getWritableDatabase().delete("calls", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The platform call log allows updates; this stub throws on all of them.
        throw new UnsupportedOperationException("No caller updates the call log");
    }

    @Override
    public String getType(Uri uri) {
        // The platform gives the calls MIME type here; this stub gives null.
        return null;
    }

    private static void checkUri(Uri uri) {
        if (MATCHER.match(uri) != CALLS) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    private static class Db extends SQLiteOpenHelper {
        Db(Context context) {
            super(context, "call_log_stub.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase sql) {
            // Column names are those of CallLog.Calls; name is CACHED_NAME, subscription_id is PHONE_ACCOUNT_ID.
            sql.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT,"
                    + " type INTEGER, date INTEGER, duration INTEGER, subscription_id TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sql, int oldVersion, int newVersion) {
            // Only version 1 exists.
        }
    }
}
