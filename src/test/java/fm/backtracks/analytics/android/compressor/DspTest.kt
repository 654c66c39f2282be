/*
 * Runs the native compressor and limiter on one-second sine waves to check their gain behaviour.
 * Each test takes a handle, sets the sample rate and thresholds, initializes the runtime,
 * processes buffers in place, and destroys the handle. The value processing returns is zero when
 * nothing is reduced. Quiet input must come back unchanged, and loud input must be reduced by the
 * expected amount.
 */
package fm.backtracks.analytics.android.compressor

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin

// Robolectric, like every test of the natives: a JVM binds the library to one class loader.
@RunWith(RobolectricTestRunner::class)
class DspTest {

    /**
     * One second of a 440 Hz tone at 44100 samples per second, with peak equal to amplitude.
     */
    private fun sine(amplitude: Double) = DoubleArray(44100) { amplitude * sin(2 * PI * 440 * it / 44100) }

    @Test
    fun compressorReducesOnlyWhatIsAboveTheThreshold() {
        val compressor = Compressor()
        // Each native call takes this handle, which identifies the state set up for this
        // compressor.
        val h = compressor.nativeHandle
        compressor.setCompSampleRate(h, 44100.0)
        compressor.setCompRatio(h, 4.0)
        compressor.setCompThresh(h, -24.0)
        // The runtime is initialized only after rate, ratio and threshold are set.
        compressor.initCompRuntime(h)
        val quiet = sine(0.01)
        // 0.01 is far under the -24 dB threshold, so no reduction is reported and the samples stay
        // unchanged.
        assertEquals(0.0, compressor.processComp(h, quiet), 0.0)
        assertArrayEquals(sine(0.01), quiet, 1e-9)
        val loud = sine(0.9)
        assertTrue(compressor.processComp(h, loud) > 10.0)
        // -0.9 dB is 23 dB over the threshold: 4:1 leaves about 6 dB over it, near 0.12.
        assertEquals(0.12, loud.drop(22050).maxOf { abs(it) }, 0.03)
        // Frees the native state; the handle is not used after this.
        compressor.destroyComp(h)
    }

    @Test
    fun limiterKeepsOutputUnderTheThresholdAndReleases() {
        val limiter = Limiter()
        val h = limiter.nativeHandle
        limiter.setLimiterSampleRate(h, 44100.0)
        limiter.setLimiterThresh(h, -6.0)
        limiter.setLimiterAttack(h, 0.001)
        limiter.setLimiterRelease(h, 0.05)
        limiter.initLimiterRuntime(h)
        val quiet = sine(0.01)
        assertEquals(0.0, limiter.processLimiter(h, quiet), 0.0)
        assertArrayEquals(sine(0.01), quiet, 1e-9)
        val loud = sine(0.9)
        assertTrue(limiter.processLimiter(h, loud) > 5.0)
        // 10^(-6/20) is about 0.501, so no sample of the 0.9 sine may exceed the -6 dB threshold.
        assertTrue(loud.all { abs(it) <= 10.0.pow(-6.0 / 20) })
        // A peak over 0.49 shows the limiter holds near the threshold rather than far under it.
        assertTrue(loud.maxOf { abs(it) } > 0.49)
        // Under the threshold again: still reduced just after, restored once released.
        val after = sine(0.3)
        limiter.processLimiter(h, after)
        // The first 100 samples of the 0.3 sine stay under 0.2 because the gain is still reduced.
        assertTrue(after.take(100).maxOf { abs(it) } < 0.2)
        // After half a second the 0.05 s release has ended, so the second half matches the input
        // exactly.
        assertArrayEquals(sine(0.3).drop(22050).toDoubleArray(), after.drop(22050).toDoubleArray(), 1e-9)
        limiter.destroyLimiter(h)
    }
}
