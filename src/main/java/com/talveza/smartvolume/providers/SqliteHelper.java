/*
 * Static SQL helpers: the first group joins selection clauses and joins their argument arrays, and
 * insertOrUpdate performs the counted insert-or-update that AppProvider.insert uses.
 * insertOrUpdate reports its outcome as an int code instead of a row id.
 */
package com.talveza.smartvolume.providers;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class SqliteHelper {
    /**
     * For example, "MODULE = ?" with "KEY = ?" gives "(MODULE = ?) AND (KEY = ?)"; if either part
     * is empty the other is returned as it is, even when that other part is null.
     */
    public static String extendSelection(@Nullable String selection, @Nullable String andSelection) {
        if (!TextUtils.isEmpty(selection)) {
            if (!TextUtils.isEmpty(andSelection)) {
                selection = "(" + selection + ") AND (" + andSelection + ")";
            }
        } else {
            selection = andSelection;
        }

        return selection;
    }

    public static String[] extendSelectionArgs(@Nullable String[] selectionArgs, @Nullable String[] orSelectionArgs) {
        return extendSelectionArgs(selectionArgs, orSelectionArgs == null ? null : Arrays.asList(orSelectionArgs));
    }

    /**
     * Appends the second group after the first, so ["a"] and ["b","c"] give ["a","b","c"]; a null
     * second group returns the first unchanged.
     */
    public static String[] extendSelectionArgs(@Nullable String[] selectionArgs, @Nullable List<String> orSelectionArgs) {
        if (orSelectionArgs == null) {
            return selectionArgs;
        } else {
            if (selectionArgs != null) {
                ArrayList<String> args = new ArrayList<>(Arrays.asList(selectionArgs));
                args.addAll(orSelectionArgs);
                selectionArgs = args.toArray(new String[args.size()]);
            } else {
                selectionArgs = orSelectionArgs.toArray(new String[orSelectionArgs.size()]);
            }

            return selectionArgs;
        }
    }

    public static String[] extendSelectionArgs(@Nullable String orSelection, @Nullable String[] selectionArgs) {
        // This resolves to the two-array overload, so the single value is placed first: "x" with
        // ["a"] gives ["x","a"], and with null args gives ["x"].
        return TextUtils.isEmpty(orSelection) ? selectionArgs : extendSelectionArgs(new String[]{orSelection}, selectionArgs);
    }

    /**
     * Returns -1 when there is no database or the insert fails, 1 after an insert, and 0 after an
     * update; synchronized so that two calls in the same process cannot interleave between the
     * count and the write.
     */
    public static synchronized int insertOrUpdate(@Nullable SQLiteDatabase db, String tableName, @Nullable String selection, String[] selectionArgs, ContentValues values, @Nullable String[] keysToRemove) {
        if (db == null) {
            return -1;
        } else {
            long matchingRows = DatabaseUtils.queryNumEntries(db, tableName, selection, selectionArgs);
            long result;
            if (matchingRows == 0L) {
                result = db.insert(tableName, null, values);
                return result == -1L ? -1 : 1;
            } else {
                // Listed keys are removed only on the update path, so those columns are written
                // for new rows but left unchanged on existing ones; this changes the caller's
                // ContentValues.
                if (keysToRemove != null) {
                    for (String key : keysToRemove) {
                        values.remove(key);
                    }
                }

                // The updated-row count is discarded, so 0 is returned even if no row changed.
                db.update(tableName, values, selection, selectionArgs);
                return 0;
            }
        }
    }
}
