/*
 * Robolectric tests that drive the analytics singleton from setup to cleanup. Each test
 * initializes WorkManager, seeds the secure ad-tracking settings, and sets up one instance with a
 * batch threshold of two. tearDown cleans that instance up so the next setup builds a new one.
 * Events are tracked, then read back as parsed JSON from the event cache through awaitPayloads,
 * which idles the main looper until enough events are cached. Upload scheduling is observed
 * through the unique work the library enqueues.
 */
package fm.backtracks.analytics.android

import android.app.Activity
import android.media.MediaPlayer
import android.provider.Settings
import androidx.work.WorkInfo
import androidx.work.WorkManager
import fm.backtracks.analytics.android.data.metadata.media.MediaSeries
import fm.backtracks.analytics.android.log.LogWriter
import fm.backtracks.analytics.android.log.Logger
import fm.backtracks.analytics.android.tracker.Tracker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BacktracksAnalyticsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The trailing slash on the base URL is dropped, so the default tracker's upload URL becomes
     * ".../events" with no double slash. A threshold of two lets a couple of events trigger the
     * upload.
     */
    private val configuration = Configuration("Opa", "app", "key", "https://metrics.example/", eventBatchThreshold = 2)
    private lateinit var analytics: BacktracksAnalytics

    @Before
    fun setUp() {
        // This must come before setup, because the previous test's WorkManager instance is dropped
        // and uploads are enqueued on the new one.
        initWorkManager(app)
        Settings.Secure.putInt(app.contentResolver, "limit_ad_tracking", 0)
        // With limit_ad_tracking at 0, this id is expected to come back as user.advertising_id in
        // each payload.
        Settings.Secure.putString(app.contentResolver, "advertising_id", "ad-1")
        // The cast gives the tests the concrete class, whose eventCache, trackEventInternal and
        // buildPayload they use.
        analytics = BacktracksAnalytics.setup(app, configuration) as BacktracksAnalytics
    }

    @After
    fun tearDown() {
        // The safe call covers tests that already cleaned up and cleared the instance themselves.
        BacktracksAnalytics.instance?.cleanup()
    }

    /**
     * get() blocks until WorkManager answers. The name must equal the one the library enqueues its
     * upload under, or the list stays empty.
     */
    private fun uploadWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("fm.backtracks.analytics.upload").get()

    @Test
    fun setupMakesOneInstanceAndCleanupClearsIt() {
        // A second setup returns the existing instance and ignores the new configuration.
        assertSame(analytics, BacktracksAnalytics.setup(app, configuration.copy(opaIdentifier = "Other")))
        assertEquals("https://metrics.example/events", analytics.findTracker("default")!!.uploadUrl)
        assertFalse(Logger.instance.loggingEnabled)

        // Assigning a configuration reapplies it to the running instance. Here that rebuilds the
        // default tracker's URL, resizes the cache and turns logging on at Info.
        analytics.configuration = configuration.copy(baseUrl = "https://other.example", maxEventStorage = 5, debugEnabled = true, logLevel = LogWriter.LogLevel.Info)
        assertEquals("https://other.example/events", analytics.findTracker("default")!!.uploadUrl)
        assertEquals(5, analytics.eventCache.maxEventStorage)
        assertTrue(Logger.instance.loggingEnabled)
        assertEquals(LogWriter.LogLevel.Info, Logger.instance.logLevel)

        analytics.cleanup()
        // After cleanup the singleton is null, so the following setup creates a fresh instance.
        assertNull(BacktracksAnalytics.instance)

        // Set up again: without a baseUrl there is no default tracker, and a message is written once
        val again = BacktracksAnalytics.setup(app, configuration.copy(baseUrl = null, debugEnabled = true))
        assertNull(again.findTracker("default"))
        Logger.instance.error("once", null)
        assertEquals(1, ShadowLog.getLogsForTag("BacktracksAnalytics").count { it.msg == "once" })
    }

    @Test
    fun customEventsReachEveryTrackerWithTheUserAndProperties() {
        val second = Tracker("second", "Opa2", "key2", "https://second.example/events")
        // Trackers are unique by id. The copy differs only in opaId, so it is refused and
        // addTracker returns false.
        assertTrue(analytics.addTracker(second))
        assertFalse(analytics.addTracker(second.copy(opaId = "Opa3")))
        analytics.setUserId("user-1")
        val binding = analytics.createBinding(MediaPlayer(), false, null)
        // These binding values are merged into customAnalyticsData together with the event's own
        // properties.
        binding.additionalData = mapOf("show" to "morning")

        analytics.trackEvent("custom.event", binding, mapOf("chapter" to 2, "skipped" to null, "series" to MediaSeries("The Show")))
        val payload = analytics.awaitPayloads(2).single { it["name"] == "custom.event" }
        assertEquals("user-1", payload.path("user", "user_id"))
        assertEquals("ad-1", payload.path("user", "advertising_id"))
        // Worked example: "show" comes from the binding and "chapter" 2 parses back as 2.0. The
        // null "skipped" is left out, and the MediaSeries becomes its map with a "label" key.
        assertEquals(mapOf("show" to "morning", "chapter" to 2.0, "series" to mapOf("label" to "The Show")), payload["customAnalyticsData"])
        assertEquals("local", payload["playbackDevice"])
        assertEquals("Android Phone", payload.path("device", "category"))
        assertEquals(false, payload.path("player", "muted"))
        // Every tracker gets its own copy of each event, so the second tracker holds as many as
        // the two awaited for the default one.
        assertEquals(2, analytics.eventCache.memoryEvents.count { it.trackerId == "second" })
        // The batch threshold of two is reached
        runUntil { uploadWork().isNotEmpty() }
        // The work is only enqueued, not run, because nothing executes the worker in this test.
        assertEquals(WorkInfo.State.ENQUEUED, uploadWork().single().state)

        assertTrue(analytics.removeTracker(second))
        assertNull(analytics.findTracker("second"))
    }

    @Test
    fun sessionsEndWithEndSessionAndRenewAfterTheirMaximumDuration() {
        analytics.configuration = configuration.copy(sessionDurationMax = 1)
        // sessionDurationMax is one second here. Trace: "first" is in session A, endSession closes
        // it, and "second" and "third" share session B.
        analytics.trackEventInternal(analytics.buildPayload("first", null, null, null, null))
        analytics.endSession()
        analytics.trackEventInternal(analytics.buildPayload("second", null, null, null, null))
        analytics.trackEventInternal(analytics.buildPayload("third", null, null, null, null))
        // Sleeping past the one-second maximum makes "fourth" start session C, which gives three
        // distinct ids.
        Thread.sleep(1100)
        analytics.trackEventInternal(analytics.buildPayload("fourth", null, null, null, null))
        val sessions = analytics.awaitPayloads(4).map { it.path("user", "session_id") }
        assertEquals(3, sessions.distinct().size)
        assertEquals(sessions[1], sessions[2])
    }

    @Test
    fun goingToTheBackgroundStoresEndsTheSessionAndSchedulesTheUpload() {
        // A threshold of 30 keeps one event from triggering an upload. Turning off ad-id
        // collection removes the advertising_id key itself, not just its value.
        analytics.configuration = configuration.copy(eventBatchThreshold = 30, disableAdIdCollection = true)
        // Starting an activity puts the app in the foreground, so that pausing and stopping it
        // later counts as going to the background.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        analytics.trackEventInternal(analytics.buildPayload("first", null, null, null, null))
        assertTrue(uploadWork().isEmpty())

        // Going to the background writes the cached event to disk, closes the session and enqueues
        // the upload, as the following asserts check.
        activity.pause().stop()
        runUntil { uploadWork().isNotEmpty() }
        assertEquals(WorkInfo.State.ENQUEUED, uploadWork().single().state)
        assertEquals(1L, analytics.eventCache.getEventCount())
        analytics.trackEventInternal(analytics.buildPayload("second", null, null, null, null))
        val (first, second) = analytics.awaitPayloads(2)
        assertNotEquals(first.path("user", "session_id"), second.path("user", "session_id"))
        assertFalse((first["user"] as Map<*, *>).containsKey("advertising_id"))
    }
}
