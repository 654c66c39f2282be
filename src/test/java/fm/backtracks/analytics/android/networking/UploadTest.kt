/*
 * Runs the upload worker against a local HTTP server and records each request as its path followed
 * by its body, gunzipped where needed. The tests check batch sizes, the routing of each tracker's
 * events to its own URL, gzip, and retry results on server and client errors. They also check that
 * sent events are deleted and that a cancelled upload clears the running flag. The response status
 * is a mutable field, and a latch can hold every request open inside the handler. start must run
 * before any tracking, and tearDown cleans up the library's singleton and stops the server.
 */
package fm.backtracks.analytics.android.networking

import androidx.work.ListenableWorker
import com.sun.net.httpserver.HttpServer
import fm.backtracks.analytics.android.BacktracksAnalytics
import fm.backtracks.analytics.android.Configuration
import fm.backtracks.analytics.android.initWorkManager
import fm.backtracks.analytics.android.runUntil
import fm.backtracks.analytics.android.upload
import fm.backtracks.analytics.android.uploader
import fm.backtracks.analytics.android.tracker.Tracker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.zip.GZIPInputStream

@RunWith(RobolectricTestRunner::class)
class UploadTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system pick a free port, which is read back through server.address.port when
     * building URLs.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Each entry is a path immediately followed by its body, so substringBefore("{") recovers the
     * path. It is synchronized because the server handles requests on its own thread.
     */
    private val bodies = mutableListOf<String>()
    private var status = 200
    /**
     * While set, every request waits here until the latch is counted down, which keeps the upload
     * in flight.
     */
    private var hold: CountDownLatch? = null

    private fun start(batchThreshold: Int): BacktracksAnalytics {
        server.createContext("/") { exchange ->
            val input = if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(exchange.requestBody) else exchange.requestBody
            synchronized(bodies) { bodies.add(exchange.requestURI.path + input.readBytes().decodeToString()) }
            hold?.await()
            // The other tracker's collector takes every batch
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/other") 200 else status, 2)
            // The content length of 2 passed above matches this two-byte body.
            exchange.responseBody.use { it.write("{}".toByteArray()) }
        }
        server.start()
        initWorkManager(app)
        val url = "http://127.0.0.1:${server.address.port}"
        // eventBatchThreshold caps how many events go in one request, as the first test checks
        // with 2.
        return BacktracksAnalytics.setup(app, Configuration("Opa", "app", "key", url, eventBatchThreshold = batchThreshold)) as BacktracksAnalytics
    }

    @After
    fun tearDown() {
        BacktracksAnalytics.instance?.cleanup()
        server.stop(0)
    }

    /**
     * Caches count events named event.0, event.1 and so on through the internal path, with every
     * other payload part null.
     */
    private fun BacktracksAnalytics.track(count: Int) =
        repeat(count) { trackEventInternal(buildPayload("event.$it", null, null, null, null)) }

    @Test
    fun sendsBatchesOfTheThresholdAndDeletesWhatWasSent() {
        val analytics = start(batchThreshold = 2)
        analytics.addTracker(Tracker("zipped", "Opa2", null, "http://127.0.0.1:${server.address.port}/zipped", gZipEnabled = true))
        analytics.track(3)
        // Events cached before a new baseUrl still go to the one they were cached for
        analytics.configuration = analytics.configuration.copy(baseUrl = "http://127.0.0.1:${server.address.port}/new")
        analytics.track(1)

        assertEquals(ListenableWorker.Result.success(), upload(app))
        // Four events for each of two trackers, in batches of at most two
        assertEquals(listOf("/events", "/events", "/new/events"), bodies.map { it.substringBefore("{") }.filter { it != "/zipped" }.sorted())
        // The default tracker's three events at the first URL split into 2 + 1, and its one event
        // at the new URL makes a third request. The zipped tracker's four events split into 2 + 2,
        // giving five requests.
        assertEquals(5, bodies.size)
        assertEquals(8, bodies.sumOf { Regex("\"name\":\"event\\.").findAll(it).count() })
        // The zipped tracker's body, once unzipped, carries its own key, a null writeKey and a
        // data array.
        assert(bodies.any { it.startsWith("/zipped{\"key\": \"Opa2\", \"writeKey\": null, \"data\": [") })
        // Every event sent successfully has been deleted from the cache.
        assertEquals(0L, analytics.eventCache.getEventCount())
    }

    @Test
    fun failedSendsKeepTheEventsAndALaterUploadStillRuns() {
        val analytics = start(batchThreshold = 30)
        analytics.addTracker(Tracker("other", "Opa2", null, "http://127.0.0.1:${server.address.port}/other"))
        analytics.track(2)
        // From here the default collector answers 503, while /other keeps answering 200.
        status = 503
        assertEquals(ListenableWorker.Result.retry(), upload(app))
        // The connector tries a server error three times; the other tracker's batch is sent once and deleted
        assertEquals(4, bodies.size)
        // The two events left are the default tracker's, and the other tracker's two were deleted
        // after their single send.
        assertEquals(2L, analytics.eventCache.getEventCount())
        // The running flag is cleared even after failed sends, which is what allows the next
        // upload call to proceed.
        assertFalse(analytics.isUploadRunning.get())

        // A client error is not resent
        status = 413
        assertEquals(ListenableWorker.Result.retry(), upload(app))
        // Only one more request is made: the 413 is not retried, and /other has nothing left to
        // send.
        assertEquals(5, bodies.size)
        assertEquals(2L, analytics.eventCache.getEventCount())

        status = 200
        assertEquals(ListenableWorker.Result.success(), upload(app))
        assertEquals(0L, analytics.eventCache.getEventCount())
    }

    @Test
    fun aCancelledUploadLetsTheNextOneRun() {
        val analytics = start(batchThreshold = 30)
        analytics.track(1)
        // The latch is set before the worker starts, so its first request blocks inside the
        // handler.
        hold = CountDownLatch(1)
        val upload = CoroutineScope(Dispatchers.Default).async { uploader(app).doWork() }
        // Waiting until a body is recorded ensures the cancel lands while a request is in flight.
        runUntil { synchronized(bodies) { bodies.isNotEmpty() } }
        upload.cancel()
        // Releasing the handler lets the blocked request finish after the cancel.
        hold!!.countDown()
        runBlocking { upload.join() }
        // A cancelled upload must still clear the flag, or every later upload would be refused.
        assertFalse(analytics.isUploadRunning.get())
    }
}
