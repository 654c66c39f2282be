/*
 * Asks the analytics event cache to flush its in-memory cache when run.
 */
package app.core

import fm.backtracks.analytics.android.BacktracksAnalytics

class CacheFlushJob(private val analytics: BacktracksAnalytics) {

    suspend fun run() {
        analytics.eventCache.flushMemoryCache()
    }

}
