/*
 * Tests the platform MediaPlayer binding under Robolectric's ShadowMediaPlayer. prepare registers
 * media of a given length, and play advances the main looper one second per step so the binding's
 * ticks run. The tests cover player data through pause, seek and end, forwarding of prepared and
 * completion calls to the app's listeners through the listener hook, and the loudness enhancer for
 * voice boost. They also cover the time ranges played across jumps, completion updates at each
 * five percent, and file metadata read for a path.
 */
package fm.backtracks.analytics.android.tracker.binding

import android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM
import android.media.MediaMetadataRetriever.METADATA_KEY_AUTHOR
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_TITLE
import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import android.os.Looper
import fm.backtracks.analytics.android.Analytics
import fm.backtracks.analytics.android.awaitPayloads
import fm.backtracks.analytics.android.data.TimeRange
import fm.backtracks.analytics.android.data.metadata.media.MediaData
import fm.backtracks.analytics.android.data.metadata.media.MediaSeries
import fm.backtracks.analytics.android.data.metadata.media.PlayerData
import fm.backtracks.analytics.android.path
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import java.time.Duration

class MediaPlayerBindingTest : BindingTest() {

    private val player = MediaPlayer()

    /** The app's own listener, set through the binding's hook. */
    private val appListener = object : MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
        val calls = mutableListOf<String>()
        override fun onPrepared(mp: MediaPlayer?) { calls += "prepared" }
        override fun onCompletion(mp: MediaPlayer?) { calls += "completed" }
    }

    private fun prepare(seconds: Int) {
        // The shadow needs media info for a data source before setDataSource. The duration is in
        // milliseconds, and 0 is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), MediaInfo(seconds * 1000, 0))
        player.setDataSource(PATH)
        player.prepare()
        // Idling the main looper delivers the prepared callback queued by prepare.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each second is its own idleFor step, so every tick sees one second of progress, e.g. play(4)
     * advances 0 to 4.
     */
    private fun play(seconds: Int) = repeat(seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    private fun MediaPlayerBinding.seekTo(seconds: Int) {
        // The helper is told of the seek before the player moves, the order an app reporting seeks
        // would use.
        getPlayerDataOverrideHelper().onSeek()
        player.seekTo(seconds * 1000)
    }

    /**
     * Reads each key from the event payload's player section, in the order given.
     */
    private fun Map<String, Any?>.player(vararg keys: String) = keys.map { path("player", it) }

    @Test
    fun playbackReachesTheCacheAndTheAppsListeners() {
        val binding = analytics.createBinding(player, false, null)
        val helper = binding.getPlayerDataOverrideHelper()
        helper.onUpdateVolume(0f)
        helper.onUpdatePlaybackSpeed(1.5f)
        // The rate.change payload carries the volume of 0.0 as muted, together with the 1.5 speed.
        assertEquals(listOf(0.0, true, 1.5), analytics.await("rate.change").player("volume", "muted", "playbackRate"))
        // The app's listeners go through the hook before prepare, so the prepared call reaches
        // them.
        binding.getPlayerListenerHook().setOnPreparedListener(appListener)
        binding.getPlayerListenerHook().setOnCompletionListener(appListener)
        prepare(20)
        player.start()
        helper.onPlay()
        play(4)
        player.pause()
        helper.onPaused()
        // A change in the same main-thread turn is not in the pause event
        helper.onUpdatePlaybackSpeed(1.25f)
        val paused = analytics.await("media.pause")
        // After 4 of 20 seconds, completion is 4 / 20 = 0.2, and the rate is still 1.5.
        assertEquals(listOf(true, 4.0, 4.0, 0.2, 1.5), paused.player("paused", "currentTime", "played", "completionPercent", "playbackRate"))

        binding.seekTo(10)
        // Seeking moves currentTime to 10 but leaves played at 4.
        assertEquals(listOf(10.0, 4.0), analytics.await("media.seeked").player("currentTime", "played"))
        player.start()
        helper.onPlay()
        play(11)
        // The tick after the jump is skipped, so the range played after the seek counts from 12
        assertEquals(listOf(20.0, 12.0, 0.6), analytics.await("media.ended").player("currentTime", "played", "completionPercent"))
        assertEquals(listOf("prepared", "completed"), appListener.calls)
        // The counts below add up to 2 + 1 + 1 + 2 + 13 + 12 + 1 + 1 + 1 = 34 payloads.
        val payloads = analytics.awaitPayloads(34)
        assertEquals(mapOf("rate.change" to 2, "player.created" to 1, "player.ready" to 1, "media.play" to 2, "media.timeupdate" to 13, "media.completionupdate" to 12,
            "media.pause" to 1, "media.seeked" to 1, "media.ended" to 1), payloads.groupingBy { it["name"] }.eachCount())
        // Cached in the order they were tracked
        assertEquals("media.ended", payloads.last()["name"])
        // The time strings, compared as text, must already be in order.
        assertEquals(payloads.map { it["time"] as String }.sorted(), payloads.map { it["time"] })
    }

    @Test
    fun voiceBoostAttachesALoudnessEnhancerOnceThePlayerIsPrepared() {
        val binding = analytics.createBinding(player, false, null) as BaseMediaPlayerBinding
        val field = MediaPlayerDataCollector::class.java.getDeclaredField("loudnessEnhancer").apply { isAccessible = true }
        val enhancer = { field.get(binding.dataCollector) as LoudnessEnhancer? }
        binding.voiceBoostEnabled = true
        // Before prepare, enabling voice boost leaves no enhancer.
        assertNull(enhancer())

        prepare(20)
        // Once prepared, enabling it again creates the enhancer.
        binding.voiceBoostEnabled = true
        assertTrue(enhancer()!!.enabled)
        // The enhancer carries the target gain the collector sets.
        assertEquals(1000f, enhancer()!!.targetGain)
        binding.voiceBoostEnabled = false
        // Disabling drops the enhancer rather than merely switching it off.
        assertNull(enhancer())
    }

    @Test
    fun releaseEndsTheTracking() {
        val binding = analytics.createBinding(player, false, null)
        binding.getPlayerListenerHook().setOnCompletionListener(appListener)
        prepare(20)
        player.start()
        // Release comes after player.ready is tracked but before playback reaches the end at 20
        // seconds.
        binding.release()
        play(21)
        analytics.settle()
        assertEquals(setOf("player.created", "player.ready", "player.deleted"), analytics.awaitPayloads(3).map { it["name"] }.toSet())
        // After release, the completion is not forwarded to the app's listener.
        assertTrue(appListener.calls.isEmpty())
    }

    @Test
    fun playingIntoAnEarlierRangeCountsTheStretchJustPlayed() {
        // The internal class is built directly so its timeRanges and playerData can be read.
        val binding = MediaPlayerBindingInternal(analytics, player)
        prepare(100)
        player.start()
        play(20)
        binding.seekTo(40)
        play(20)
        binding.seekTo(25)
        play(20)
        // Each first tick after a jump is skipped: 0 to 20, 42 to 60, then 27 up to the range at 42
        assertEquals(listOf(TimeRange(0, 20), TimeRange(27, 42), TimeRange(42, 60)), binding.timeRanges.toList())
        // The ranges hold 20 + 15 + 18 = 53 seconds, with 42 counted only once where two ranges
        // meet.
        assertEquals(53, binding.playerData.played)
    }

    /** Binds the player, recording each event with the player data of that moment. */
    private fun record(player: MediaPlayer) = mutableListOf<Pair<String, PlayerData>>().also { events ->
        MediaPlayerBindingInternal(object : Analytics by analytics {
            override fun trackEvent(name: String, binding: MediaPlayerBinding, customProperties: Map<String, Any?>?) {
                events += name to binding.playerData
            }
        }, player)
    }

    @Test
    fun completionIsReportedAtEveryFivePercentAndTheEnd() {
        val events = record(player)
        prepare(100)
        player.start()
        // Playing 101 seconds carries the ticks past the 100-second end.
        play(101)
        // With 100 seconds of media, every 5 seconds played is 5 percent, giving twenty updates
        // from 5 to 100.
        assertEquals((5..100 step 5).toList(), events.filter { it.first == "media.completionupdate" }.map { it.second.played })
        assertEquals("media.ended", events.last().first)

        // Media of less than a second has no completion to report on each tick
        val short = MediaPlayer()
        val shortEvents = record(short)
        // The short media lasts 800 ms, less than one tick step.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/media/short.mp3"), MediaInfo(800, 0))
        short.setDataSource("/media/short.mp3")
        short.prepare()
        short.start()
        play(5)
        // Every event after player.created reports a completion of 0.
        assertEquals(listOf(0f), shortEvents.filter { it.first != "player.created" }.map { it.second.completionPercent }.distinct())
        assertEquals(0, shortEvents.count { it.first == "media.completionupdate" })
    }

    @Test
    fun fileMetadataReachesTheEvents() {
        mapOf(METADATA_KEY_TITLE to "Episode 1", METADATA_KEY_AUTHOR to "Studio", METADATA_KEY_ALBUM to "The Show", METADATA_KEY_DURATION to "185000")
            .forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(PATH, key, value) }
        // readMetaData maps the album to the series and turns the duration string of 185000 ms
        // into 185.
        assertEquals(MediaData(null, "Episode 1", "Studio", null, null, MediaSeries("The Show"), null, null, null, listOf(), 185, PATH, null, null),
            MediaPlayerBinding.readMetaData(PATH))
        // The binding is given PATH so it can read that file's metadata.
        analytics.createBinding(player, true, PATH)
        prepare(20)
        // The file's duration is kept once the player is ready
        assertEquals(listOf("Episode 1", 185.0), listOf("title", "duration").map { analytics.await("player.ready").path("media", it) })
    }

    private companion object {
        /**
         * Serves both as the shadow player's data source and as the metadata retriever's key.
         */
        const val PATH = "/media/talk.mp3"
    }
}
