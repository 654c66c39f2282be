/*
 * Checks the util helpers: UTC ISO-8601 date formatting, filtering of nested maps by key maps,
 * recursive removal of nulls, and JsonOptions writing and reading through Android's JsonWriter and
 * JsonReader.
 */
package fm.backtracks.analytics.android.util

import android.util.JsonReader
import android.util.JsonWriter
import app.core.http.JsonOptions
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.StringReader
import java.io.StringWriter
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class UtilTest {

    @Test
    fun formatsDatesInUtc() {
        // 1234 ms after the epoch formats with its milliseconds and a Z suffix.
        assertEquals("1970-01-01T00:00:01.234Z", Date(1234).toIso8601String())
    }

    @Test
    fun excludeAndIncludeOnlyFollowTheKeyMaps() {
        val map = mapOf("a" to 1, "b" to mapOf("c" to 2, "d" to 3), "e" to 4)
        // A true rule drops its key and a nested map recurses into the value, while false keeps
        // the key. So a and b.c go, and b.d and e stay.
        assertEquals(mapOf("b" to mapOf("d" to 3), "e" to 4), map.exclude(mapOf("a" to true, "b" to mapOf("c" to true), "e" to false)))
        // Only keys ruled true or by a nested map are kept, so e, ruled false, is dropped.
        assertEquals(mapOf("b" to mapOf("c" to 2), "a" to 1), map.includeOnly(mapOf("b" to mapOf("c" to true), "a" to true, "e" to false)))
        // A nested rule over a value that is not a map drops the key
        assertEquals(mapOf<String, Any?>(), map.includeOnly(mapOf("a" to mapOf("x" to true))))
    }

    @Test
    fun removeNullsDropsNullsAndEmptyCollectionsAtAnyDepth() {
        val map = mapOf("a" to null, "b" to listOf(null), "c" to mapOf<String, Any?>(), "d" to mapOf("e" to null, "f" to listOf(1, null, listOf(null))))
        // Lists left empty after nulls are removed are dropped, as with b and the inner list of f,
        // while c, a map that was empty to begin with, is kept.
        assertEquals(mapOf("c" to mapOf<String, Any?>(), "d" to mapOf("f" to listOf(1))), map.removeNulls())
        // Arrays are filtered too and come back as arrays.
        assertArrayEquals(arrayOf<Any?>(2), mapOf("g" to arrayOf(null, 2)).removeNulls()["g"] as Array<*>)
    }

    @Test
    fun jsonOptionsWritesAndReadsBack() {
        val output = StringWriter()
        JsonWriter(output).use {
            JsonOptions.writeMap(mapOf("n" to 3, "s" to "x", "l" to listOf(true, null), "a" to intArrayOf(1), "m" to mapOf("k" to Date(0))), it)
        }
        // The Date is written as its toString text, and the IntArray is written as a JSON array.
        assertEquals("{\"n\":3,\"s\":\"x\",\"l\":[true,null],\"a\":[1],\"m\":{\"k\":\"${Date(0)}\"}}", output.toString())

        val read = JsonReader(StringReader(output.toString())).use { JsonOptions.readObject(it) }
        // Numbers come back as Double, the Date as its string, and the IntArray as a list.
        assertEquals(mapOf("n" to 3.0, "s" to "x", "l" to listOf(true, null), "a" to listOf(1.0), "m" to mapOf("k" to Date(0).toString())), read)
    }
}
