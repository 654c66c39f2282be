/*
 * Keeps analytics events in an in-memory list backed by one SQLite table, so pending events
 * outlive the process until they are uploaded. cacheEvents puts new events in memory and then
 * writes them to disk in one transaction, and storeEvents flags each written event as stored while
 * keeping that same object in the list. Readers group events into upload batches by a key built
 * from their delivery settings, taken either from memory or from the not-uploaded rows on disk.
 * After upload, deleteUploadedEvents removes events from both places, and cleanCache trims memory
 * and then prunes the table by uploaded flag, age and row count. Methods that open the database
 * are synchronized on the instance, and the suspend wrappers move that work onto the IO
 * dispatcher.
 */
package fm.backtracks.analytics.android.data.persistence

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.TextUtils
import android.util.JsonReader
import android.util.JsonWriter
import androidx.core.content.contentValuesOf
import app.core.http.JsonOptions
import fm.backtracks.analytics.android.data.Event
import fm.backtracks.analytics.android.log.Logger
import fm.backtracks.analytics.android.util.removeNulls
import java.io.StringReader
import java.io.StringWriter
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Implements the caching for events.
 *
 * @property maxEventStorage Maximum number of events to store
 * @property eventMaxAge in seconds
 */
@Suppress("MagicNumber")
internal class EventCache(
    context: Context,
    var maxEventStorage: Int,
    var eventMaxAge: Long
) : SQLiteOpenHelper(
    context.applicationContext,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {
    /**
     * Holds events in insertion order; storeEvents replaces entries in place so each keeps its
     * stored flag, and removal and lookup rely on Event equality through removeAll and indexOf.
     */
    internal val memoryEvents: MutableList<Event> = mutableListOf()

    /**
     * Runs when the database file is first created; the column names match Event property names,
     * which the queries below build through Event::x.name.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(CREATE_EVENT_TABLE)
    }

    /**
     * Drops and recreates the event table when the database version is upgraded.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Dropping the table discards every cached row, including events not yet uploaded.
        if (newVersion > oldVersion) {
            db?.execSQL(DROP_EVENT_TABLE)
            db?.execSQL(CREATE_EVENT_TABLE)
        }
    }

    val eventsCountInMemory get() = memoryEvents.size

    /**
     * Each batch shares trackerId, opaId, gZipEnabled, uploadUrl, writeKey and request headers, as
     * [app.core.http.ServerClient.sendBatch] sends them once for all; a null field takes part in the key as
     * the text "null".
     */
    @Synchronized
    fun getEventsInBatchFromMemoryCache(): Collection<List<Event>> = memoryEvents.groupBy(::batchKey).values

    /**
     * Example: trackerId "t", opaId "o", gZip on, uploadUrl "u", writeKey "k" and headers {a=b}
     * give the key "t-o-true-u-k-{a=b}"; the headers part is the map's toString.
     */
    private fun batchKey(event: Event) =
        "${event.trackerId}-${event.opaId}-${event.gZipEnabled}-${event.uploadUrl}-${event.writeKey}-${event.requestHeaders}"

    /**
     * Returns batches of non-uploaded events, grouped as the memory batches are
     */
    // Each database call closes the shared connection, so calls from other threads wait their turn
    @Synchronized
    fun getEventsInBatch(): Collection<List<Event>> {
        val uploadEvents = ArrayList<Event>()
        val db = writableDatabase
        db.use {
            try {
                // Only rows with uploaded = 0 are read, with no ordering, so batch order follows
                // whatever order SQLite returns.
                val cursor = db.query(
                    EVENT_TABLE,
                    arrayOf(
                        Event::id.name,
                        Event::opaId.name,
                        Event::trackerId.name,
                        Event::writeKey.name,
                        Event::json.name,
                        Event::uploaded.name,
                        UPLOAD_PATH_COLUMN,
                        Event::requestHeaders.name,
                        Event::gZipEnabled.name,
                        Event::creationDate.name
                    ),
                    Event::uploaded.name + " = ?",
                    arrayOf("0"),
                    null,
                    null,
                    null
                )
                cursor.use {
                    // An empty table makes moveToFirst false, and the method then returns an empty
                    // collection.
                    if (cursor.moveToFirst()) {
                        do {
                            val id = it.getString(it.getColumnIndex(Event::id.name))
                            val opaId = it.getString(it.getColumnIndex(Event::opaId.name))
                            val json = it.getString(it.getColumnIndex(Event::json.name))
                            val trackerId = it.getString(it.getColumnIndex(Event::trackerId.name))
                            val writeKey = it.getString(it.getColumnIndex(Event::writeKey.name))
                            val uploadUrl = it.getString(it.getColumnIndex(UPLOAD_PATH_COLUMN))
                            // Headers are stored as JSON text; a null column stays null, and null
                            // values inside the object are dropped before the cast.
                            val requestHeaders = it.getString(it.getColumnIndex(Event::requestHeaders.name))?.run {
                                JsonReader(StringReader(this)).use { reader ->
                                    reader.isLenient = true
                                    JsonOptions.JsonConverter.readObject(reader)
                                }.removeNulls() as? Map<String, String> // for headers don't care about nulls
                            }
                            // Booleans are stored as integers, so only the value 1 reads back as
                            // true.
                            val gZipEnabled = it.getInt(it.getColumnIndex(Event::gZipEnabled.name)) == 1
                            // The column holds whole seconds, so 1_700 becomes 1_700_000 ms;
                            // milliseconds were already dropped when the row was written.
                            val creationDate = Date(TimeUnit.SECONDS.toMillis(it.getLong(it.getColumnIndex(Event::creationDate.name))))
                            // Rows become new Event objects flagged stored and not uploaded; they
                            // are not the instances held in memoryEvents.
                            uploadEvents.add(
                                Event(
                                    id,
                                    opaId,
                                    json,
                                    uploaded = false,
                                    trackerId = trackerId,
                                    writeKey = writeKey,
                                    uploadUrl = uploadUrl,
                                    requestHeaders = requestHeaders,
                                    gZipEnabled = gZipEnabled,
                                    stored = true,
                                    creationDate = creationDate
                                )
                            )
                        } while (it.moveToNext())
                    }
                }
            } catch (t: Throwable) {
                // On a failure mid-scan, the rows read before it are still grouped and returned.
                Logger.getInstance().error("[Cache]: Failed to query events from DB", t)
            }
        }

        return uploadEvents.groupBy(::batchKey).values
    }

    @Synchronized
    fun cacheEvents(events: List<Event>) {
        // Adding to memory first lets storeEvents find each event by indexOf and swap in the
        // object it flagged as stored.
        events.forEach { addEventToMemory(it) }
        Logger.getInstance().debug("[Cache]: ${events.size} events put in memory cache")
        storeEvents(events)
    }

    suspend fun flushMemoryCache() = withContext(Dispatchers.IO) {
        // Already stored events are skipped, since writing them again would clash on the id
        // primary key. The list is read under the lock that its writers hold.
        val notStoredEvents = synchronized(this@EventCache) { memoryEvents.filterNot { it.stored } }
        if (notStoredEvents.isNotEmpty()) {
            storeEvents(notStoredEvents)
        }
    }

    /**
     * Returns true only when the number of rows deleted equals the number of events passed in.
     */
    internal suspend fun deleteUploadedEvents(events: List<Event>): Boolean = withContext(Dispatchers.IO) {
        removeEvents(events)
    }

    /**
     * These are two separate synchronized calls, so other cache calls may run between the memory
     * trim and the disk prune.
     */
    internal suspend fun cleanCache() = withContext(Dispatchers.IO) {
        trimMemoryCache()
        pruneDatabase()
    }

    @Synchronized
    internal fun getEventCount(): Long {
        // Any failure, including opening the database, is logged and reported as a count of 0.
        return try {
            val db = writableDatabase
            db.use {
                // Counts every row, uploaded ones included, since no selection is given.
                DatabaseUtils.queryNumEntries(db, EVENT_TABLE)
            }
        } catch (t: Throwable) {
            Logger.getInstance().error("[Cache]: Failed to get event count", t)
            0L
        }
    }

    @Synchronized
    private fun removeEvents(events: List<Event>): Boolean {
        // Events leave memory even when the database delete below fails.
        memoryEvents.removeAll(events)
        var eventsDeletedCount = 0

        val db = writableDatabase
        db.use {
            db.beginTransaction()
            try {
                // Each id is quoted and escaped, so ids a and b' join as 'a','b''' inside the IN
                // list.
                val idProjection = events.map { DatabaseUtils.sqlEscapeString(it.id) }
                eventsDeletedCount = db.delete(EVENT_TABLE, "${Event::id.name} IN (${TextUtils.join(",", idProjection)})", null)
                db.setTransactionSuccessful()
            } catch (t: Throwable) {
                Logger.getInstance().error("[Cache]: Failed batch event removal, batch size: ${events.size}", t)
            }
            // endTransaction commits only when setTransactionSuccessful was reached; after a
            // caught error it rolls back and the count stays 0.
            db.endTransaction()
            Logger.getInstance().debug("[Cache]: Deleted $eventsDeletedCount uploaded events of ${events.size}")
            // Example: 5 events of which 2 were already pruned from disk delete 3 rows, so this
            // returns false.
            return eventsDeletedCount == events.size
        }
    }

    @Synchronized
    fun storeEvents(events: List<Event>) {
        val db = writableDatabase
        db.use {
            db.beginTransaction()
            try {

                events.forEach {
                    val eventContentValues = contentValuesOf(
                        Event::id.name to it.id,
                        Event::opaId.name to it.opaId,
                        Event::trackerId.name to it.trackerId,
                        Event::writeKey.name to it.writeKey,
                        Event::json.name to it.json,
                        Event::uploaded.name to if (it.uploaded) 1 else 0,
                        UPLOAD_PATH_COLUMN to it.uploadUrl,
                        Event::requestHeaders.name to it.requestHeaders?.let { headers ->
                            val output = StringWriter()
                            JsonWriter(output).use { jsonWriter ->
                                jsonWriter.isLenient = true
                                JsonOptions.JsonConverter.writeMap(headers, jsonWriter)
                            }
                            output.toString()
                        },
                        Event::gZipEnabled.name to if (it.gZipEnabled) 1 else 0,
                        Event::creationDate.name to TimeUnit.MILLISECONDS.toSeconds(it.creationDate.time)
                    )
                    // An id already present is not written again; insert reports that by returning
                    // -1 instead of throwing, and the event is still flagged stored.
                    db.insert(EVENT_TABLE, null, eventContentValues)
                    it.stored = true
                    val index = memoryEvents.indexOf(it) // need to keep using the object in memory that has stored = true
                    // An event not found in memory, as when storeEvents is called directly, is
                    // appended through the same size check as new events.
                    if (index == -1) {
                        addEventToMemory(it)
                    } else {
                        memoryEvents[index] = it
                    }
                }

                Logger.getInstance().debug("[Cache]: ${events.size} events put in disk cache")
                db.setTransactionSuccessful()
            } catch (t: Throwable) {
                // The transaction is rolled back, so none of the batch is on disk for the next flush
                events.forEach { it.stored = false }
                Logger.getInstance().error("[Cache]: Failed batch event storage, batch size: ${events.size}", t)
            }
            // Runs after both paths, committing on success and rolling back otherwise.
            db.endTransaction()
        }
    }

    /**
     * Not synchronized itself; inside this class it is called only from cacheEvents and
     * storeEvents, which hold the lock. Cleanup starts at 2_001 entries and removes only stored or
     * uploaded ones, so unstored events can push the list past the limit.
     */
    internal fun addEventToMemory(event: Event) {
        if (memoryEvents.size > MAX_MEMORY_EVENT_COUNT) {
            memoryEvents.removeAll { it.stored || it.uploaded }
        }
        memoryEvents.add(event)
    }

    @Synchronized
    internal fun trimMemoryCache() {
        // Same first pass as addEventToMemory; the second check below catches a list still over
        // the limit.
        if (memoryEvents.size > MAX_MEMORY_EVENT_COUNT) {
            memoryEvents.removeAll { it.stored || it.uploaded }
        }
        if (memoryEvents.size > MAX_MEMORY_EVENT_COUNT) {
            val excessCount = memoryEvents.size - MAX_MEMORY_EVENT_COUNT
            Logger.getInstance().debug("[Cache]: Deleting $excessCount non-stored events from memory cache", null)

            // The list keeps insertion order, so the front holds the oldest entries. Example:
            // 2_500 left after the first pass gives excessCount = 500, and the first 500 are dropped
            // even though they were never written to disk.
            val toDelete = memoryEvents.subList(0, excessCount)
            memoryEvents.removeAll(toDelete)
        }
    }

    @Synchronized
    internal fun pruneDatabase() {
        try {
            val db = writableDatabase
            db.use {
                // Uploaded
                val uploadedCount = db.delete(EVENT_TABLE, "${Event::uploaded.name} = ?", arrayOf("1"))
                Logger.getInstance().debug("[Cache]: Deleted $uploadedCount uploaded (marked) events")

                // max age
                val currentTimeSecs = TimeUnit.MILLISECONDS.toSeconds(Calendar.getInstance().timeInMillis)
                val referenceTimeSecs = currentTimeSecs - eventMaxAge
                val oldEventCount = db.delete(EVENT_TABLE, "${Event::creationDate.name} < ?", arrayOf("$referenceTimeSecs"))
                Logger.getInstance().debug("[Cache]: Deleted $oldEventCount older events than ${Date(TimeUnit.SECONDS.toMillis(referenceTimeSecs))}")

                // max storage
                val eventCount = DatabaseUtils.queryNumEntries(db, EVENT_TABLE)
                // Example: 1_200 rows left with maxEventStorage 1_000 gives eviction 200, and the
                // 200 rows with the smallest creationDate are selected.
                if (eventCount > maxEventStorage) {
                    val eviction = eventCount - maxEventStorage
                    Logger.getInstance().debug("[Cache]: Need to delete $eviction extra events")

                    // The limit argument is passed as text, so eviction is converted with
                    // toString.
                    val cursor = db.query(
                        EVENT_TABLE,
                        arrayOf(Event::id.name),
                        null,
                        null,
                        null,
                        null,
                        "${Event::creationDate.name} ASC",
                        eviction.toString()
                    )
                    val ids = cursor.use {
                        val foundIds = mutableListOf<String>()
                        if (it.moveToFirst()) {
                            do {
                                foundIds.add(it.getString(it.getColumnIndex(Event::id.name)))
                            } while (it.moveToNext())
                        }
                        foundIds.toList()
                    }

                    // Skipped when the cursor found nothing, which avoids an empty IN list.
                    if (ids.isNotEmpty()) {
                        val whereClause = "${Event::id.name} IN (${TextUtils.join(",", ids.map { DatabaseUtils.sqlEscapeString(it) })})"
                        Logger.getInstance().debug("[Cache]: where clause -> $whereClause")
                        val deleted = db.delete(EVENT_TABLE, whereClause, null)
                        Logger.getInstance().debug("[Cache]: Deleted $deleted extra events")
                    }
                }
            }
        } catch (t: Throwable) {
            // No transaction wraps these steps, so deletes done before a failure stay, and the
            // later steps are skipped.
            Logger.getInstance().error("[Cache]: Failed to delete uploaded events", t)
        }
    }

    companion object {
        /**
         * Memory cache max number of events. After this threshold is exceeded, stored or uploaded events will be
         * removed from memory cache
         */
        private const val MAX_MEMORY_EVENT_COUNT = 2000

        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops and recreates the
         * table.
         */
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "BTracksInternalDB"

        private const val EVENT_TABLE = "EVENT"
        /**
         * The column name differs from the uploadUrl property, so it cannot be built from
         * Event::uploadUrl.name.
         */
        private const val UPLOAD_PATH_COLUMN = "uploadPath"
        /**
         * id is the primary key, so inserting an existing id is rejected; creationDate is declared
         * REAL but holds whole seconds.
         */
        private const val CREATE_EVENT_TABLE =
            "CREATE TABLE IF NOT EXISTS EVENT ( id TEXT PRIMARY KEY, opaId TEXT, trackerId TEXT, writeKey TEXT, json TEXT, uploaded INTEGER, uploadPath TEXT, requestHeaders TEXT, gZipEnabled INTEGER, creationDate REAL)"
        private const val DROP_EVENT_TABLE = "DROP TABLE IF EXISTS EVENT"
    }
}
