package fm.backtracks.analytics.android.tracker.binding

import fm.backtracks.analytics.android.BacktracksAnalytics
import fm.backtracks.analytics.android.Configuration
import fm.backtracks.analytics.android.awaitPayloads
import fm.backtracks.analytics.android.initWorkManager
import fm.backtracks.analytics.android.runUntil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

/** Sets the library up for each test, and cleans it up once the test's events are cached. */
@RunWith(RobolectricTestRunner::class)
abstract class BindingTest {

    protected val app = RuntimeEnvironment.getApplication()
    internal lateinit var analytics: BacktracksAnalytics

    @Before
    fun setUpAnalytics() {
        initWorkManager(app)
        analytics = BacktracksAnalytics.setup(app, Configuration("Opa", "app", "key", "https://metrics.example/")) as BacktracksAnalytics
    }

    @After
    fun cleanUpAnalytics() {
        analytics.settle()
        BacktracksAnalytics.instance?.cleanup()
    }
}

/** The payload of the latest cached event of that name, once there is one. */
internal fun BacktracksAnalytics.await(name: String): Map<String, Any?> {
    var payloads = awaitPayloads(1)
    while (payloads.none { it["name"] == name }) {
        payloads = awaitPayloads(payloads.size + 1)
    }
    return payloads.last { it["name"] == name }
}

/** Runs the main looper until no event tracking is left running. */
internal fun BacktracksAnalytics.settle() {
    val scope = BacktracksAnalytics::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(this) as CoroutineScope
    runUntil(Duration.ZERO) { scope.coroutineContext.job.children.none() }
}


/** A temporary WAV file of a 440 Hz sine: 16-bit PCM, mono, 8 kHz. */
internal fun wav(seconds: Int): File = File.createTempFile("tone", ".wav").apply {
    deleteOnExit()
    val size = 8000 * seconds * 2
    val data = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
    data.put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(size)
    repeat(size / 2) { data.putShort((8000 * sin(2 * PI * 440 * it / 8000)).toInt().toShort()) }
    writeBytes(data.array())
}
