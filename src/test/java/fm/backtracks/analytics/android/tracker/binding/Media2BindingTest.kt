package fm.backtracks.analytics.android.tracker.binding

import android.net.Uri
import androidx.media2.common.MediaItem
import androidx.media2.common.MediaMetadata
import androidx.media2.common.SessionPlayer
import androidx.media2.common.UriMediaItem
import androidx.media2.player.MediaPlayer
import androidx.media2.player.TimedMetaData
import fm.backtracks.analytics.android.awaitPayloads
import fm.backtracks.analytics.android.data.metadata.media.MediaData
import fm.backtracks.analytics.android.data.metadata.media.MediaSeries
import fm.backtracks.analytics.android.path
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class Media2BindingTest : BindingTest() {

    private val player = MediaPlayer(app)
    private val received = mutableListOf<MediaData>()

    private val item: MediaItem by lazy {
        UriMediaItem.Builder(Uri.fromFile(wav(3))).setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, "Episode 1").putString(MediaMetadata.METADATA_KEY_ARTIST, "Host")
            .putString(MediaMetadata.METADATA_KEY_ALBUM, "The Show").putLong(MediaMetadata.METADATA_KEY_DURATION, 3000).build()).build()
    }

    @After
    fun closePlayer() = player.close()

    private fun bind() = (analytics.createBinding(player, true, null) as BaseMediaPlayerBinding).apply {
        metaDataCallback = object : MediaPlayerBinding.MetadataCallback {
            override fun onMetaData(mediaData: MediaData) { received += mediaData }
        }
    }

    private fun prepare() {
        player.setMediaItem(item)
        player.prepare()
        runUntil { player.playerState == SessionPlayer.PLAYER_STATE_PAUSED }
    }

    @Test
    fun playingAnItemReachesTheCacheWithItsMetadata() {
        val binding = bind()
        prepare()
        assertEquals("Episode 1", received.single().title)
        player.play()
        runUntil { player.currentPosition == 3000L && player.playerState == SessionPlayer.PLAYER_STATE_PAUSED }
        analytics.settle()
        // The ready player gives the duration in seconds
        assertEquals(MediaData("Host", "Episode 1", null, null, null, MediaSeries("The Show"), null, null, null, listOf(), 3, null, null, null),
            binding.mediaData)
        val ended = analytics.await("media.ended")
        assertEquals(listOf(3.0, 3.0, 1.0, 3.0), listOf("currentTime", "played", "completionPercent").map { ended.path("player", it) } + ended.path("media", "duration"))
        assertTrue(analytics.awaitPayloads(1).map { it["name"] }.containsAll(listOf("player.created", "player.ready", "media.play",
            "media.playing", "media.timeupdate", "media.completionupdate", "media.pause", "media.ended")))
    }

    @Test
    fun id3MetadataIsMergedWithTheItems() {
        val binding = bind()
        prepare()
        val callback = MediaPlayer2DataCollector::class.java.getDeclaredField("internalCallback").apply { isAccessible = true }
            .get(binding.dataCollector) as MediaPlayer.PlayerCallback
        // An ID3v2.4 tag of one UTF-8 text frame
        val frame = "TIT2".toByteArray() + byteArrayOf(0, 0, 0, 10, 0, 0, 3) + "Chapter 2".toByteArray()
        callback.onTimedMetaDataAvailable(player, item, TimedMetaData(0, "ID3".toByteArray() + byteArrayOf(4, 0, 0, 0, 0, 0, 20) + frame))
        runUntil { received.size == 2 }
        assertEquals(MediaData("Host", "Chapter 2", null, null, null, MediaSeries("The Show"), null, null, null, listOf(), 3, null, null, null),
            binding.mediaData)
    }

    @Test
    fun releaseEndsTheTracking() {
        bind().release()
        prepare()
        analytics.settle()
        assertEquals(setOf("player.created", "player.deleted"), analytics.awaitPayloads(2).map { it["name"] }.toSet())
    }
}
