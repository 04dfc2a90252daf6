/*
 * Stores key/value rows, each tagged with a module, in one SQLite table and shares them through a
 * content provider at CONTENT_URI. onCreate opens the writable database once through the nested
 * helper, which creates the table on first use. Insert goes through SqliteHelper.insertOrUpdate,
 * matched on MODULE and KEY, so inserting an existing pair again updates that row instead of
 * adding a second one. Query, update and delete check the URI and then pass the caller's selection
 * straight to the table. Writes notify observers of the URI, and query cursors watch that same URI
 * so they see those changes.
 */
package com.talveza.smartvolume.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.talveza.smartvolume.Constants;

import java.util.HashMap;

public class AppProvider extends ContentProvider {
    public AppProvider() {
    }
    static final String PROVIDER_NAME = "com.talveza.smartvolume.providers.AppProvider";
    static final String URL = "content://" + PROVIDER_NAME + "/cte";
    public static final Uri CONTENT_URI = Uri.parse(URL);

    public static final String ID = "ID";
    public static final String KEY = "KEY";
    public static final String VALUE = "VALUE";
    public static final String MODULE = "MODULE";

    static final int uriCode = 1;
    static final UriMatcher uriMatcher;
    private static HashMap<String, String> values;
    static{
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Both the bare path and any single trailing segment map to uriCode, but the segment is
        // never read, so every operation still works on the whole table and the caller's selection
        // alone picks the rows.
        uriMatcher.addURI(PROVIDER_NAME, "cte", uriCode);
        uriMatcher.addURI(PROVIDER_NAME, "cte/*", uriCode);
    }

    public static final String DATABASE_NAME = DatabaseHelper.DATABASE_NAME;
    static final String TABLE_NAME = "roundedcorner";
    static final int DATABASE_VERSION = DatabaseHelper.DATABASE_VERSION;
    /**
     * ID is generated and KEY is required, while VALUE and MODULE may be null; the schema has no
     * unique constraint on MODULE plus KEY, so only the insert path keeps that pair unique.
     */
    static final String CREATE_DB_TABLE =
            " CREATE TABLE " + TABLE_NAME +
                    " (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "KEY TEXT NOT NULL, " +
                    "VALUE TEXT," +
                    "MODULE TEXT);";
    /**
     * Opened once in onCreate and then shared by every operation, so every other method depends on
     * onCreate having run first.
     */
    private SQLiteDatabase db;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        // Matching cases
        switch(uriMatcher.match(uri)){
            case uriCode:
                // A null selection deletes every row; the return value is the number of rows
                // removed.
                count = db.delete(TABLE_NAME, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch(uriMatcher.match(uri)){
            case uriCode:
                return "vnd.android.cursor.dir/cte";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // For example, values with MODULE "SMARTVOLUME" and KEY "k" update the matching row and
        // yield 0, or insert a new row and yield 1; both cases notify observers and return the URI
        // that was passed in, not a row URI.
        int result = SqliteHelper.insertOrUpdate(db, TABLE_NAME, MODULE+" = ? AND "+KEY+" = ?", new String[] { values.getAsString(MODULE), values.getAsString(KEY) }, values, null);

        if (result >= 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        } else if (result == -1) {
            Log.w(Constants.APP_KEY,"Couldn't update or insert data. Uri: " + uri);
            return null;
        } else if (result == -2) {
            Log.w(Constants.APP_KEY,"Data is already inserted, no need to insert here");
            return null;
        } else {
            Log.w(Constants.APP_KEY,"unknown SQLite error");
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        db = dbHelper.getWritableDatabase();
        // Reports whether the database was opened; false tells the platform the provider failed to
        // start.
        return db != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TABLE_NAME);

        switch (uriMatcher.match(uri)) {
            case uriCode:
                queryBuilder.setProjectionMap(values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // With no order given, rows are sorted by KEY text.
        if (sortOrder == null || sortOrder.isEmpty()){
            sortOrder = KEY;
        }
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the URI that insert, update and delete notify, so anyone observing
        // the cursor hears about later writes.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;

        switch (uriMatcher.match(uri)) {
            case uriCode:
                // Returns the number of rows changed; observers are notified even when that number
                // is 0.
                count = db.update(TABLE_NAME, values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public static final String DATABASE_NAME = "smartvolumedb";
        static final int DATABASE_VERSION = 1;

        DatabaseHelper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_DB_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version change drops the table and creates it again, so all stored rows are lost.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }


}
