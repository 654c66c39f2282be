package fm.backtracks.analytics.example

import android.app.Activity
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import androidx.work.WorkManager
import fm.backtracks.analytics.android.BacktracksAnalytics
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit

/**
 * The host app's part, run under Robolectric: it listens to an episode with a platform MediaPlayer,
 * seeks, pauses, tracks one event of its own, goes to the background and lets the upload run.
 * It asserts nothing; the collector shows what arrived.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ListeningExample {

    private val episode = "/sdcard/Podcasts/episode-42.mp3"

    @Test
    fun listen() {
        val app = RuntimeEnvironment.getApplication()
        val analytics = BacktracksAnalytics.instance!!
        val activity = Robolectric.buildActivity(Activity::class.java).setup()

        // Robolectric stands in for the device: a 10-minute episode at this path, ready 300 ms after
        // prepareAsync, and a validated network, which WorkManager's network constraint asks for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode), ShadowMediaPlayer.MediaInfo(600_000, 300))
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork
        shadowOf(connectivity).setNetworkCapabilities(network, shadowOf(connectivity.getNetworkCapabilities(network)).addCapability(NET_CAPABILITY_VALIDATED))

        val player = MediaPlayer()
        val binding = analytics.createBinding(player, false, episode)
        val helper = binding.getPlayerDataOverrideHelper()
        player.setDataSource(episode)
        player.prepareAsync()
        pass(1)

        player.start()
        helper.onPlay()
        pass(5)

        helper.onSeek()
        player.seekTo(120_000)
        pass(3)

        player.pause()
        helper.onPaused()
        analytics.trackEvent("episode.bookmarked", binding, mapOf("chapter" to 3))
        pass(1)
        println("example: played, seeked and paused; going to the background")

        activity.pause().stop()
        val deadline = System.currentTimeMillis() + 30_000
        var work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(UPLOAD_WORK).get().lastOrNull()
        while (work?.state?.isFinished != true && System.currentTimeMillis() < deadline) {
            pass(1)
            work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(UPLOAD_WORK).get().lastOrNull()
        }
        println("example: upload work ${work?.state}")
    }

    /**
     * Lets time pass on the main looper, where the player and the library's timers run, a tenth of a
     * second at a time, with a moment of real time for the library's background threads.
     */
    private fun pass(seconds: Int) = repeat(seconds * 10) {
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }

    private companion object {
        const val UPLOAD_WORK = "fm.backtracks.analytics.upload"
    }
}
