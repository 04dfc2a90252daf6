/*
 * Static helpers that read and write string preferences through AppProvider. Every row they write
 * is tagged with MODULE, and every row they read or delete is filtered on it, so rows of other
 * modules in the same table stay untouched. setPreference relies on the provider's upsert, while
 * the two readers query, walk the cursor and close it in a finally block.
 */
package com.talveza.smartvolume.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.talveza.smartvolume.Constants;

import java.util.HashMap;

public class ProviderUtils {

    /**
     * Public and not final, so changing it changes which rows every method here reads, writes and
     * deletes.
     */
    public static String MODULE = "SMARTVOLUME";

    public ProviderUtils() { }

    public static void setPreference(Context context, String key, String value) {
        ContentValues values = new ContentValues();
        values.put(AppProvider.KEY, key);
        values.put(AppProvider.MODULE, MODULE);
        values.put(AppProvider.VALUE, value);
        // The result is ignored; because the provider upserts on module and key, setting the same
        // key twice leaves one row holding the latest value.
        context.getContentResolver().insert(AppProvider.CONTENT_URI, values);
    }

    public static void deleteKey(Context context, String key) {
        try {
            // Any exception is swallowed, and a key with no row simply deletes nothing.
            context.getContentResolver().delete(AppProvider.CONTENT_URI, AppProvider.MODULE+" = ? AND "+AppProvider.KEY+" = ?", new String[] { MODULE, key });
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns null only when the resolver gives no cursor, an empty map when no rows match, and
     * the entries read so far if a row fails.
     */
    public static HashMap<String, String> getAllPreferences(Context context) {
        Cursor cursor = null;
        HashMap<String, String> settings = new HashMap<>();

        try {
            String where = AppProvider.MODULE + " = ?";
            String[] whereArgs = new String[]{MODULE};

            String[] projection = new String[]{AppProvider.ID, AppProvider.KEY, AppProvider.VALUE};
            // The null sort order makes the provider sort by KEY.
            cursor = context.getContentResolver().query(AppProvider.CONTENT_URI, projection, where, whereArgs, null, null);

            if (cursor == null) {
                return null;
            }
            if (cursor.getCount() < 1) {
                return settings;
            }

            String value;
            String key;

            // The cursor starts before the first row, so each pass first moves forward; with two
            // rows the first pass reads row 0, the second reads row 1, and there isLast ends the
            // loop.
            for (;;) {

                if (cursor.isAfterLast()) break;
                try {
                    cursor.moveToNext();
                    value = cursor.getString(cursor.getColumnIndex(AppProvider.VALUE));
                    key = cursor.getString(cursor.getColumnIndex(AppProvider.KEY));
                    // If two rows share a key, the one later in KEY order overwrites the earlier
                    // one.
                    settings.put(key, value);

                    if (cursor.isLast()) {
                        break;
                    }
                } catch (Exception exception) {
                    Log.e(Constants.APP_KEY,"Error when fetch setting: "+exception.getMessage());
                    break;
                }
            }

            return settings;
        } catch (Exception e) {
            Log.e(Constants.APP_KEY,"Error when get all setting: "+e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return settings;
    }

    public static String getPreference(Context context, String key, String defaultValue) {
        Cursor cursor = null;
        try {

            String where = AppProvider.MODULE + " = ? AND "+AppProvider.KEY+" = ?";
            String[] whereArgs = new String[]{MODULE, key};

            String[] projection = new String[]{AppProvider.ID, AppProvider.KEY, AppProvider.VALUE};
            cursor = context.getContentResolver().query(AppProvider.CONTENT_URI, projection, where, whereArgs, null, null);

            // A missing cursor or no matching row returns the default without reading anything.
            if (cursor == null || cursor.getCount() < 1) {
                return defaultValue;
            }
            String setting;
            for (;;) {
                if (cursor.isAfterLast()) break;
                cursor.moveToNext();
                setting = cursor.getString(cursor.getColumnIndex(AppProvider.VALUE));
                // Null or empty values are skipped in favour of the next matching row; if every
                // match is empty, the caller gets defaultValue.
                if (setting == null || setting.equals("")) continue;
                return setting;
            }
            return defaultValue;
        } catch (Exception e) {
            Log.e(Constants.APP_KEY,"Error when get setting: "+key+"= "+e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return defaultValue;
    }

}
