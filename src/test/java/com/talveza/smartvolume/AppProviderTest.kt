/*
 * Robolectric tests of AppProvider and the ProviderUtils helpers over it, all through the
 * application's ContentResolver. insert writes one row under ProviderUtils.MODULE and rows reads
 * back every KEY and VALUE pair in cursor order. The first test covers replacing by key, key
 * order, the MIME type, update, delete and a default for a missing key; the second shows a path
 * other than CONTENT_URI is refused.
 */
package com.talveza.smartvolume

import android.content.ContentValues
import android.net.Uri
import com.talveza.smartvolume.providers.AppProvider
import com.talveza.smartvolume.providers.ProviderUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val resolver = app.contentResolver

    private fun insert(key: String, value: String) {
        val values = ContentValues()
        values.put(AppProvider.MODULE, ProviderUtils.MODULE)
        values.put(AppProvider.KEY, key)
        values.put(AppProvider.VALUE, value)
        resolver.insert(AppProvider.CONTENT_URI, values)
    }

    private fun rows(): List<Pair<String, String>> {
        // use closes the cursor even when getColumnIndexOrThrow or the caller fails.
        resolver.query(AppProvider.CONTENT_URI, null, null, null, null)!!.use { cursor ->
            val rows = ArrayList<Pair<String, String>>()
            while (cursor.moveToNext()) rows.add(cursor.getString(cursor.getColumnIndexOrThrow(AppProvider.KEY)) to cursor.getString(cursor.getColumnIndexOrThrow(AppProvider.VALUE)))
            return rows
        }
    }

    @Test
    fun storeUpsertsByModuleAndKeyAndReadsInKeyOrder() {
        insert("b", "1")
        insert("a", "x")
        insert("b", "2")
        // Three inserts leave two rows: b's 1 is replaced by 2, and a comes first though inserted
        // after b.
        assertEquals(listOf("a" to "x", "b" to "2"), rows())
        assertEquals(mapOf("a" to "x", "b" to "2"), ProviderUtils.getAllPreferences(app))
        assertEquals("vnd.android.cursor.dir/cte", resolver.getType(AppProvider.CONTENT_URI))

        val values = ContentValues()
        values.put(AppProvider.VALUE, "y")
        // The update matches by key alone and reports one row changed.
        assertEquals(1, resolver.update(AppProvider.CONTENT_URI, values, AppProvider.KEY + " = ?", arrayOf("a")))
        ProviderUtils.deleteKey(app, "b")
        assertEquals(listOf("a" to "y"), rows())
        assertEquals("gone", ProviderUtils.getPreference(app, "b", "gone"))
    }

    @Test
    fun unknownUriIsRefused() {
        val other = Uri.parse("content://com.talveza.smartvolume.providers.AppProvider/other")
        assertThrows(IllegalArgumentException::class.java) { resolver.query(other, null, null, null, null) }
    }
}
