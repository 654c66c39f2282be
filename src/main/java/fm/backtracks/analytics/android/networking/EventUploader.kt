/*
 * Runs as a WorkManager coroutine worker that sends the SDK's cached events to the server. It
 * reads the shared BacktracksAnalytics instance for the event cache, server client, batch
 * threshold and isUploadRunning flag. It sets the flag while sending, so a run that finds it
 * already set skips the upload. Each cached batch, split to the threshold, is sent on the IO
 * dispatcher and deleted from the cache only after a successful response; the cache is then
 * cleaned and the result is chosen from what remains.
 */
package fm.backtracks.analytics.android.networking

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import fm.backtracks.analytics.android.BacktracksAnalytics
import fm.backtracks.analytics.android.data.persistence.EventCache
import app.core.http.BatchSendJob
import fm.backtracks.analytics.android.log.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class EventUploader(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result =
        coroutineScope {
            withContext(Dispatchers.Default) {
                // A failed cast throws here, before any logging or upload, and the exception
                // leaves doWork.
                val backtracksAnalytics =
                    BacktracksAnalytics.instance as? BacktracksAnalytics ?: throw IllegalArgumentException(
                        "Event uploader needs access to BackTracksAnalytics internals",
                    )
                Logger.instance.debug("[EventUploader]: Background event uploader started...")
                val eventCache: EventCache = backtracksAnalytics.eventCache
                var uploadedSuccessfully = true
                // When another run holds the flag nothing is sent, but the result below is still
                // chosen from the cache count, so a non-empty cache gives retry.
                if (!backtracksAnalytics.isUploadRunning.get()) {
                    val serverClient = backtracksAnalytics.serverClient
                    val batchThreshold = backtracksAnalytics.configuration.eventBatchThreshold
                    if (eventCache.getEventCount() > 0) {
                        backtracksAnalytics.isUploadRunning.set(true)
                        try {
                            // Split stored batches that exceed the configured threshold
                            val batches =
                                eventCache.getEventsInBatch().flatMap {
                                    // With a threshold of 50, a stored batch of 120 becomes chunks
                                    // of 50, 50 and 20, while a batch of 50 stays whole; chunked
                                    // throws if the threshold is not above zero.
                                    if (it.size > batchThreshold) {
                                        it.chunked(batchThreshold)
                                    } else {
                                        listOf(it)
                                    }
                                }
                            // Once the work is cancelled, the remaining batches are skipped and
                            // stay in the cache for a later run.
                            batches.forEach { events ->
                                if (isActive) {
                                    // A failed send (BatchUploadException) gives no response, so
                                    // the loop goes on and isUploadRunning is cleared below.
                                    val response =
                                        withContext(Dispatchers.IO) {
                                            runCatching { BatchSendJob(serverClient, events).run() }
                                                .onFailure { Logger.instance.error("[EventUploader]: ${it.message}", it) }
                                                .getOrNull()
                                        }
                                    // Short-circuit order matters: each batch that was sent is deleted,
                                    // even after an earlier failure, and a failure of any batch is kept.
                                    uploadedSuccessfully =
                                        response?.isSuccess == true &&
                                        eventCache.deleteUploadedEvents(events) &&
                                        uploadedSuccessfully
                                }
                            }
                            // Reached only when no exception left the loop, and even if some
                            // batches failed.
                            eventCache.cleanCache()
                        } finally {
                            // Cleared also when a send throws or the work is cancelled, so later runs still send
                            backtracksAnalytics.isUploadRunning.set(false)
                        }
                    }
                }
                Logger.instance.debug("[EventUploader]: Background event uploader stopping...")
                // Remaining events come first: any event still cached, whether from a failed send,
                // a skipped batch or a new arrival, gives retry even when every send succeeded.
                // Success needs an empty cache, and failure means the cache is empty but some send
                // or delete failed.
                return@withContext when {
                    eventCache.getEventCount() > 0 -> Result.retry()
                    uploadedSuccessfully -> Result.success()
                    else -> Result.failure()
                }
            }
        }
}
