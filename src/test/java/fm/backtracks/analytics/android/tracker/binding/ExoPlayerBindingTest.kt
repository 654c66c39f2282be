/*
 * Plays a generated three-second WAV through a real ExoPlayer whose audio sink carries the voice
 * boost processor, and checks that the tracked events reach the event cache. The tests also check
 * that voice boost and smart speed switch the processor and the player's skip-silence, and that
 * ID3 and ICY metadata merge into the binding's media data and reach the callback. A binding
 * released before playback records only its creation and deletion. The base class sets the library
 * up before each test and settles and cleans it up afterwards.
 */
package fm.backtracks.analytics.android.tracker.binding

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioCapabilities
import com.google.android.exoplayer2.audio.AudioSink
import com.google.android.exoplayer2.audio.DefaultAudioSink
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame
import fm.backtracks.analytics.android.awaitPayloads
import fm.backtracks.analytics.android.data.metadata.media.MediaData
import fm.backtracks.analytics.android.data.metadata.media.MediaEpisode
import fm.backtracks.analytics.android.data.metadata.media.MediaSeries
import fm.backtracks.analytics.android.path
import fm.backtracks.analytics.android.processor.VoiceBoostAudioProcessor
import fm.backtracks.analytics.android.runUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ExoPlayerBindingTest : BindingTest() {

    /**
     * One processor instance is shared by the sink and the binding, and it is released after the
     * player.
     */
    private val processor = VoiceBoostAudioProcessor()

    /** Built as an app would, with the voice boost processor in its audio sink. */
    private val player = SimpleExoPlayer.Builder(app, object : DefaultRenderersFactory(app) {
        // Overriding buildAudioSink puts the processor into the sink's chain, so decoded audio
        // passes through it.
        override fun buildAudioSink(context: Context, floatOutput: Boolean, playbackParams: Boolean, offload: Boolean): AudioSink =
            DefaultAudioSink(AudioCapabilities.getCapabilities(context), arrayOf(processor), floatOutput)
    }).build()

    @After
    fun releasePlayer() {
        player.release()
        processor.release()
    }

    /**
     * Each run makes a fresh three-second file, waits for STATE_READY before calling play, then
     * waits for STATE_ENDED.
     */
    private fun playToTheEnd() {
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(wav(3))))
        player.prepare()
        runUntil { player.playbackState == Player.STATE_READY }
        player.play()
        runUntil { player.playbackState == Player.STATE_ENDED }
    }

    @Test
    fun playingAFileThroughTheVoiceBoostReachesTheCache() {
        // The processor passed here is what voiceBoostEnabled later switches on.
        val binding = analytics.createBinding(player, false, null, processor)
        // Unknown before the media is prepared
        assertEquals(MediaPlayerBinding.TIME_UNSET, (binding as BaseMediaPlayerBinding).dataCollector.duration)
        binding.voiceBoostEnabled = true
        assertTrue(processor.enabled)
        // Smart speed is carried out through the player's skip-silence setting.
        binding.smartSpeedEnabled = true
        assertTrue(player.skipSilenceEnabled)
        playToTheEnd()
        // The processor counts as bound once the player's sink has configured it during playback.
        assertTrue(processor.boundToPlayer)
        // Settling first ensures all tracking coroutines have cached their events before payloads
        // are read.
        analytics.settle()
        // The ended event reports currentTime as 3.0 seconds, the file's length, and the player as
        // paused.
        assertEquals(listOf(3.0, true), listOf("currentTime", "paused").map { analytics.await("media.ended").path("player", it) })
        // The shadowed AudioTrack takes the whole file within one step of the clock, before any tick
        assertTrue(analytics.awaitPayloads(1).map { it["name"] }.containsAll(
            listOf("player.created", "media.canplay", "media.download", "player.ready", "media.play", "media.playing", "media.ended")))
    }

    @Test
    fun voiceBoostNeedsTheProcessor() {
        // No processor is passed here, so voice boost has nothing to switch.
        val binding = analytics.createBinding(player, false, null)
        val error = assertThrows(IllegalStateException::class.java) { binding.voiceBoostEnabled = true }
        // The message tells the app what it must construct for voice boost to work.
        assertTrue(error.message!!.contains("construct an instance of VoiceBoostAudioProcessor"))
    }

    @Test
    fun id3AndIcyMetadataReachTheMediaDataAndTheCallback() {
        val binding = analytics.createBinding(player, true, null) as BaseMediaPlayerBinding
        val received = mutableListOf<MediaData>()
        binding.metaDataCallback = object : MediaPlayerBinding.MetadataCallback {
            override fun onMetaData(mediaData: MediaData) { received += mediaData }
        }
        val collector = binding.dataCollector as ExoPlayerDataCollector
        // These frames give a title, a track number, an album and a length of 185000 ms. The
        // expected media data turns them into the episode, its number, the series and a duration
        // of 185.
        collector.onMetadata(null, Metadata(TextInformationFrame("TIT2", null, "Episode 3"), TextInformationFrame("TRCK", null, "3"),
            TextInformationFrame("TALB", null, "The Show"), TextInformationFrame("TLEN", null, "185000")))
        // Waiting for the first delivery keeps the ID3 and ICY updates as two separate callbacks.
        runUntil { received.size == 1 }
        // A stream's title and image replace the tag's, the rest is kept
        collector.onMetadata(null, Metadata(IcyInfo(byteArrayOf(), "Live", "https://img.example/live.png")))
        runUntil { received.size == 2 }
        // The ICY title and image replace the tag's, while the series, the episode and the
        // 185-second duration from the ID3 frames remain.
        assertEquals(MediaData(null, "Live", null, null, null, MediaSeries("The Show"), null, MediaEpisode("Episode 3", 3, MediaEpisode.EpisodeType.Serial),
            null, listOf(), 185, "https://img.example/live.png", null, null), binding.mediaData)
    }

    @Test
    fun releaseEndsTheTracking() {
        // The binding is released before anything plays, so playback afterwards adds no events.
        analytics.createBinding(player, false, null, processor).release()
        playToTheEnd()
        analytics.settle()
        assertEquals(setOf("player.created", "player.deleted"), analytics.awaitPayloads(2).map { it["name"] }.toSet())
    }
}
