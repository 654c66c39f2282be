package fm.backtracks.analytics.android

import android.app.Application
import android.os.Looper
import android.util.JsonReader
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.core.http.JsonOptions
import fm.backtracks.analytics.android.networking.EventUploader
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.io.StringReader
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The payloads of the events cached for the default tracker, once at least count of them are
 * there: the main looper is run meanwhile, as event tracking passes through it.
 */
internal fun BacktracksAnalytics.awaitPayloads(count: Int): List<Map<String, Any?>> {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        val events = eventCache.memoryEvents.toList().filter { it.trackerId == BacktracksAnalytics.DEFAULT_TRACKER_ID }
        if (events.size >= count) {
            return events.map { event -> JsonReader(StringReader(event.json)).use { JsonOptions.readObject(it) } }
        }
        Thread.sleep(10)
    }
    fail("fewer than $count events were cached")
    throw AssertionError()
}

/**
 * Reads a nested value of a payload, such as path("user", "user_id").
 */
internal fun Map<String, Any?>.path(vararg keys: String): Any? =
    keys.fold(this as Any?) { value, key -> (value as? Map<*, *>)?.get(key) }

/**
 * Initializes WorkManager for this test's application: an app build's manifest would start it,
 * and the instance of an earlier test is dropped.
 */
internal fun initWorkManager(app: Application) {
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    WorkManagerImpl.setDelegate(null)
    WorkManager.initialize(app, androidx.work.Configuration.Builder().setDefaultProcessName(app.packageName).build())
}

/**
 * Runs the upload worker once, as WorkManager would.
 */
internal fun upload(app: Application): ListenableWorker.Result = runBlocking { uploader(app).doWork() }

internal fun uploader(app: Application): EventUploader {
    val executor = Executors.newSingleThreadExecutor()
    val parameters = WorkerParameters(UUID.randomUUID(), Data.EMPTY, listOf(), WorkerParameters.RuntimeExtras(), 0,
        executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() })
    return EventUploader(app, parameters)
}

/** Runs the main looper, its clock a step on each time (the players' threads wait on it), until the condition holds. */
internal fun runUntil(step: Duration = Duration.ofMillis(10), condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) fail("condition not reached")
        shadowOf(Looper.getMainLooper()).idleFor(step)
        Thread.sleep(1)
    }
}
