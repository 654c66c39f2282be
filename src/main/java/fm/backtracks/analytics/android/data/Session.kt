package fm.backtracks.analytics.android.data

import java.util.UUID

/**
 * The duration is compared against a difference of System.currentTimeMillis values, so it is in
 * milliseconds; the default is one day.
 */
internal class Session(var sessionDurationMillis: Long = 86_400_000L) {
    private var sessionId: String? = null
    private var startTime: Long? = null

    @Synchronized
    fun start(): Boolean {
        // A new id is issued when none exists or the current one has outlived the duration. True
        // means a session began.
        if (sessionId == null || (startTime != null && System.currentTimeMillis() - startTime!! > sessionDurationMillis)) {
            sessionId = UUID.randomUUID().toString()
            startTime = System.currentTimeMillis()
            return true
        }
        return false
    }

    @Synchronized
    fun finish() {
        if (sessionId == null) return
        startTime = null
        sessionId = null
    }

    val id: String?
        @Synchronized
        get() {
            // Reading the id starts or renews the session, so this never returns null.
            start()
            return sessionId
        }
}
