/*
 * Feeds one second of a 440 Hz sine (44.1 kHz, mono, 16-bit PCM) through the voice boost
 * processor. When enabled, the processor must keep every sample under the limiter threshold and
 * compress the level. When disabled, it must return the samples unchanged. Any other encoding must
 * be refused without the processor becoming bound to a player.
 */
package fm.backtracks.analytics.android.processor

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.audio.AudioProcessor.AudioFormat
import com.google.android.exoplayer2.audio.AudioProcessor.UnhandledAudioFormatException
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class VoiceBoostAudioProcessorTest {

    private val processor = VoiceBoostAudioProcessor()

    @After
    fun release() = processor.release()

    /**
     * The sine is 44100 samples, one second, with amplitude given as a fraction of the 32767 full
     * scale.
     */
    private fun sine(amplitude: Double) = ShortArray(44100) { (amplitude * 32767 * sin(2 * PI * 440 * it / 44100)).toInt().toShort() }

    private fun process(samples: ShortArray): ShortArray {
        processor.configure(AudioFormat(44100, 1, C.ENCODING_PCM_16BIT))
        // The flush makes the format passed to configure the active one before input is queued.
        processor.flush()
        // The buffer is direct and in native byte order, two bytes per sample, and it is filled
        // through a short view.
        val input = ByteBuffer.allocateDirect(samples.size * 2).order(ByteOrder.nativeOrder())
        input.asShortBuffer().put(samples)
        processor.queueInput(input)
        val output = processor.output.asShortBuffer()
        return ShortArray(output.remaining()).also { output.get(it) }
    }

    @Test
    fun enabledCompressesAndLimitsALoudSine() {
        processor.enabled = true
        val output = process(sine(0.9))
        assertTrue(processor.boundToPlayer)
        // LIMITER_THRESHOLD_DB is converted from decibels to a fraction of 32768, plus one sample
        // of slack for rounding.
        val limit = 32768 * 10.0.pow(VoiceBoostAudioProcessor.LIMITER_THRESHOLD_DB / 20) + 1
        assertTrue(output.all { abs(it.toInt()) <= limit })
        // Over the second half of the output, peaks must stay below half the input's 0.9
        // amplitude.
        assertTrue(output.drop(22050).maxOf { abs(it.toInt()) } < 0.9 * 32767 / 2)
    }

    @Test
    fun disabledPassesSamplesThroughUnchanged() {
        val input = sine(0.9)
        assertArrayEquals(input, process(input))
    }

    @Test
    fun refusesOtherThan16BitPcm() {
        assertThrows(UnhandledAudioFormatException::class.java) {
            processor.configure(AudioFormat(44100, 1, C.ENCODING_PCM_FLOAT))
        }
        // A refused format leaves the processor unbound.
        assertFalse(processor.boundToPlayer)
    }
}
