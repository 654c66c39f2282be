package fm.backtracks.analytics.android.data

/**
 * A played stretch of the media, from start to end in seconds.
 */
data class TimeRange(val start: Long, val end: Long) {
    val length: Long
        get() = end - start
}
