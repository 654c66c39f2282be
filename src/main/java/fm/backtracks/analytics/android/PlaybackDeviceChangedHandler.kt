package fm.backtracks.analytics.android

/**
 * Internal class. Reports any playback device changes (e.g. bluetooth, local speaker, etc)
 *
 * @param analytics The current analytics object
 */
internal class PlaybackDeviceChangedHandler(private val analytics: BacktracksAnalytics) : (String) -> Unit {

    /**
     * The route value is not sent. The event only records that the device changed.
     */
    override fun invoke(route: String) {
        analytics.trackEventInternal(analytics.buildPayload("media.playbackdevicechanged", null, null, null, null))
    }
}
