/*
 * Tests the media2 binding by reading, through reflection, the PlayerCallback its collector
 * registers, then calling it with a scripted sequence of item, buffering, state, seek and
 * completion changes. The checks cover the events cached for that sequence, the metadata passed to
 * the callback and kept as the binding's media data, and ID3 titles from timed metadata merged
 * over the item's metadata. A released binding must track only creation and deletion.
 */
package fm.backtracks.analytics.android.tracker.binding

import androidx.media2.common.MediaItem
import androidx.media2.common.MediaMetadata
import androidx.media2.common.SessionPlayer
import androidx.media2.player.MediaPlayer
import androidx.media2.player.TimedMetaData
import fm.backtracks.analytics.android.awaitPayloads
import fm.backtracks.analytics.android.data.metadata.media.MediaData
import fm.backtracks.analytics.android.data.metadata.media.MediaSeries
import fm.backtracks.analytics.android.runUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * media2's player stalls now and then while preparing under Robolectric, so these tests drive the
 * player callback that the collector registers, as the player would.
 */
class Media2BindingTest : BindingTest() {

    private val player = MediaPlayer(app)
    /**
     * Every MediaData passed to the metadata callback is appended here in delivery order.
     */
    private val received = mutableListOf<MediaData>()

    /**
     * The album set here is expected back as the media data's series.
     */
    private val item: MediaItem = MediaItem.Builder().setMetadata(MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, "Episode 1").putString(MediaMetadata.METADATA_KEY_ARTIST, "Host")
        .putString(MediaMetadata.METADATA_KEY_ALBUM, "The Show").build()).build()

    @After
    fun closePlayer() = player.close()

    private fun bind() = (analytics.createBinding(player, true, null) as BaseMediaPlayerBinding).apply {
        metaDataCallback = object : MediaPlayerBinding.MetadataCallback {
            override fun onMetaData(mediaData: MediaData) { received += mediaData }
        }
    }

    /**
     * Reads the collector's private internalCallback field, so renaming that field breaks these
     * tests.
     */
    private val BaseMediaPlayerBinding.playerCallback
        get() = MediaPlayer2DataCollector::class.java.getDeclaredField("internalCallback").apply { isAccessible = true }
            .get(dataCollector) as MediaPlayer.PlayerCallback

    /**
     * Each call mirrors a player change, and together they should yield play, playing, pause,
     * seeked (at 2000 ms) and ended events.
     */
    private fun MediaPlayer.PlayerCallback.play() {
        onCurrentMediaItemChanged(player, item)
        onBufferingStateChanged(player, item, SessionPlayer.BUFFERING_STATE_BUFFERING_AND_PLAYABLE)
        onPlayerStateChanged(player, SessionPlayer.PLAYER_STATE_PAUSED)
        onPlayerStateChanged(player, SessionPlayer.PLAYER_STATE_PLAYING)
        onPlayerStateChanged(player, SessionPlayer.PLAYER_STATE_PAUSED)
        onSeekCompleted(player, 2000)
        onPlaybackCompleted(player)
    }

    @Test
    fun playingAnItemReachesTheCacheWithItsMetadata() {
        val binding = bind()
        binding.playerCallback.play()
        runUntil { received.isNotEmpty() }
        // single() also checks that the item's metadata is delivered exactly once.
        assertEquals(listOf("Episode 1", "Host", MediaSeries("The Show")), received.single().let { listOf(it.title, it.artist, it.series) })
        assertEquals("Episode 1", binding.mediaData?.title)
        // Waiting for media.ended ensures the whole sequence is cached before all payloads are
        // read.
        analytics.await("media.ended")
        assertTrue(analytics.awaitPayloads(1).map { it["name"] }.containsAll(listOf("player.created", "player.ready", "media.play",
            "media.playing", "media.pause", "media.seeked", "media.ended")))
    }

    @Test
    fun id3MetadataIsMergedWithTheItems() {
        val binding = bind()
        // An ID3v2.4 tag of one UTF-8 text frame
        val frame = "TIT2".toByteArray() + byteArrayOf(0, 0, 0, 10, 0, 0, 3) + "Chapter 2".toByteArray()
        // The tag header is "ID3", version 4.0, no flags and a size of 20: the frame's 10-byte
        // header plus its 10-byte body.
        binding.playerCallback.onTimedMetaDataAvailable(player, item, TimedMetaData(0, "ID3".toByteArray() + byteArrayOf(4, 0, 0, 0, 0, 0, 20) + frame))
        runUntil { received.isNotEmpty() }
        // The ID3 title replaces the item's title, while the item's artist and album are kept.
        assertEquals(listOf("Chapter 2", "Host", MediaSeries("The Show")), binding.mediaData!!.let { listOf(it.title, it.artist, it.series) })
    }

    @Test
    fun releaseEndsTheTracking() {
        val binding = bind()
        // The callback is read before release and driven afterwards, so any events it caused would
        // show up.
        val callback = binding.playerCallback
        binding.release()
        callback.play()
        analytics.settle()
        assertEquals(setOf("player.created", "player.deleted"), analytics.awaitPayloads(2).map { it["name"] }.toSet())
    }
}
