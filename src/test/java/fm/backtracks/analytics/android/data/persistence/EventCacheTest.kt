/*
 * Tests EventCache's memory list, its disk store and how the two interact. Events are cached,
 * stored or added to memory, then read back in upload batches. Pruning runs through cleanCache,
 * and deleting uploaded events and flushing memory change both stores. Each test builds a fresh
 * cache with room for 100 events and a one-hour age limit.
 */
package fm.backtracks.analytics.android.data.persistence

import fm.backtracks.analytics.android.data.Event
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EventCacheTest {

    /**
     * The arguments are a storage limit of 100 and an age limit of 3600 seconds; the pruning test
     * relies on both.
     */
    private val cache = EventCache(RuntimeEnvironment.getApplication(), 100, TimeUnit.HOURS.toSeconds(1))
    private val now = System.currentTimeMillis()

    /**
     * Every event defaults to the same opaId, tracker, key and URL, so batches split only on the
     * field a test changes. minutesAgo moves creationDate back.
     */
    private fun event(id: String, minutesAgo: Long = 0) = Event(id, "o1", "{\"name\":\"$id\"}", trackerId = "t1", writeKey = "key",
        uploadUrl = "https://x.example/events", stored = false, creationDate = Date(now - TimeUnit.MINUTES.toMillis(minutesAgo)))

    /**
     * Reads the stored events back through the batch query and keeps only their ids.
     */
    private fun storedIds() = cache.getEventsInBatch().flatten().map { it.id }.toSet()

    @Test
    fun cachedEventsComeBackInBatchesFromMemoryAndDisk() {
        val headers = mapOf("X-Token" to "abc", "Accept" to "json")
        cache.cacheEvents(listOf(event("a").copy(requestHeaders = headers), event("b"), event("c").copy(trackerId = "t2"),
            event("d").copy(opaId = "o2"), event("e").copy(gZipEnabled = true), event("f"), event("g").copy(uploadUrl = "https://y.example/events")))

        // A batch shares everything that is sent once for it, headers and upload URL included
        val expected = setOf(listOf("a"), listOf("b", "f"), listOf("c"), listOf("d"), listOf("e"), listOf("g"))
        // Only b and f agree on tracker, opaId, gzip, URL and headers, so they form the single
        // two-event batch.
        assertEquals(expected, cache.getEventsInBatchFromMemoryCache().map { batch -> batch.map { it.id } }.toSet())
        val batches = cache.getEventsInBatch()
        assertEquals(expected, batches.map { batch -> batch.map { it.id } }.toSet())
        val a = batches.flatten().first { it.id == "a" }
        // The creation date is compared in whole seconds, so the stored round trip needs only
        // second precision.
        assertEquals(listOf(headers, "{\"name\":\"a\"}", "key", "https://x.example/events", now / 1000),
            listOf(a.requestHeaders, a.json, a.writeKey, a.uploadUrl, a.creationDate.time / 1000))
    }

    @Test
    fun pruningDropsUploadedThenOldThenTheOldestOverTheLimit() {
        cache.maxEventStorage = 2
        // Trace with a limit of 2: "sent" is uploaded and "old" is over the hour, so both go. Of
        // e1, e2 and e3 the oldest, e1, is dropped, leaving e2 and e3.
        cache.storeEvents(listOf(event("old", 120), event("sent").apply { uploaded = true }, event("e1", 30), event("e2", 20), event("e3", 10)))
        runBlocking { cache.cleanCache() }
        assertEquals(2L, cache.getEventCount())
        assertEquals(setOf("e2", "e3"), storedIds())
    }

    @Test
    fun memoryCacheKeepsAtMost2000DroppingStoredEventsFirst() {
        repeat(10) { cache.addEventToMemory(event("s$it").apply { stored = true }) }
        repeat(2100) { cache.addEventToMemory(event("u$it")) }
        assertEquals(2100, cache.eventsCountInMemory)
        // The memory limit is applied only by cleanCache. Stored events go first, then the oldest
        // unstored ones (u0 to u99), so the list begins at u100.
        runBlocking { cache.cleanCache() }
        assertEquals(2000, cache.eventsCountInMemory)
        assertEquals("u100", cache.memoryEvents.first().id)
    }

    @Test
    fun uploadedEventsAreDeletedAndUnstoredOnesFlushed() {
        // The apostrophe in an id checks that deleting by id copes with quote characters.
        val sent = listOf(event("it's"), event("b"))
        cache.cacheEvents(sent + event("kept"))
        // Deletion removes events from memory and disk alike and returns true because something
        // was deleted.
        assertTrue(runBlocking { cache.deleteUploadedEvents(sent) })
        assertEquals(listOf("kept"), cache.memoryEvents.map { it.id })
        assertEquals(setOf("kept"), storedIds())
        // deleting what is no longer there reports it
        assertFalse(runBlocking { cache.deleteUploadedEvents(sent) })

        cache.addEventToMemory(event("late"))
        // Flushing writes the unstored "late" event to disk, keeps it in memory and marks it
        // stored.
        runBlocking { cache.flushMemoryCache() }
        assertEquals(setOf("kept", "late"), storedIds())
        assertEquals(2, cache.eventsCountInMemory)
        assertTrue(cache.memoryEvents.all { it.stored })
        // An event is the same whatever its state, in a hash set too
        assertEquals(cache.memoryEvents.toSet(), cache.memoryEvents.map { it.copy(stored = false, json = "{}") }.toHashSet())
    }
}
