package fm.backtracks.analytics.android.processor

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.audio.AudioProcessor
import com.google.android.exoplayer2.audio.BaseAudioProcessor

import fm.backtracks.analytics.android.compressor.Compressor
import fm.backtracks.analytics.android.compressor.Limiter

import java.nio.ByteBuffer
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * An ExoPlayer [AudioProcessor] for 16-bit PCM that makes voices easier to hear. While [enabled],
 * the samples go through a [Compressor], a make-up gain and a [Limiter]; otherwise they pass
 * through unchanged. Build the ExoPlayer with this instance among its audio processors, and pass
 * the same instance to the binding.
 */
class VoiceBoostAudioProcessor : BaseAudioProcessor() {

    companion object {
        private const val COMPRESSOR_THRESHOLD_DB = -24.0
        private const val COMPRESSOR_RATIO = 4.0
        private const val MAKE_UP_GAIN_DB = 10.0
        internal const val LIMITER_THRESHOLD_DB = -1.0
        private const val LIMITER_ATTACK_SECONDS = 0.001
        private const val LIMITER_RELEASE_SECONDS = 0.1
        private const val FULL_SCALE = 32768.0
    }

    /** While false, samples pass through unchanged. */
    @Volatile
    var enabled: Boolean = false

    /** True once a player has configured this processor. */
    var boundToPlayer: Boolean = false

    /** The native instances, null once [release]d. */
    private var compressor: Compressor? = Compressor()
    private var limiter: Limiter? = Limiter()

    private val makeUpGain = 10.0.pow(MAKE_UP_GAIN_DB / 20)

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        boundToPlayer = true
        return inputAudioFormat
    }

    /**
     * The configured format takes effect here, so the natives get its sample rate, and their
     * running state restarts after a seek.
     */
    @Synchronized
    override fun onFlush() {
        val rate = inputAudioFormat.sampleRate.toDouble()
        compressor?.apply {
            setCompSampleRate(nativeHandle, rate)
            setCompThresh(nativeHandle, COMPRESSOR_THRESHOLD_DB)
            setCompRatio(nativeHandle, COMPRESSOR_RATIO)
            initCompRuntime(nativeHandle)
        }
        limiter?.apply {
            setLimiterSampleRate(nativeHandle, rate)
            setLimiterThresh(nativeHandle, LIMITER_THRESHOLD_DB)
            setLimiterAttack(nativeHandle, LIMITER_ATTACK_SECONDS)
            setLimiterRelease(nativeHandle, LIMITER_RELEASE_SECONDS)
            initLimiterRuntime(nativeHandle)
        }
    }

    @Synchronized
    override fun queueInput(inputBuffer: ByteBuffer) {
        val size = inputBuffer.remaining()
        if (size == 0) {
            return
        }
        val output = replaceOutputBuffer(size)
        val comp = compressor
        val lim = limiter
        if (enabled && comp != null && lim != null) {
            val samples = DoubleArray(size / 2) { inputBuffer.short / FULL_SCALE }
            comp.processComp(comp.nativeHandle, samples)
            for (i in samples.indices) {
                samples[i] *= makeUpGain
            }
            lim.processLimiter(lim.nativeHandle, samples)
            samples.forEach {
                output.putShort((it * FULL_SCALE).roundToInt().coerceIn(-32768, 32767).toShort())
            }
        } else {
            output.put(inputBuffer)
        }
        output.flip()
    }

    /**
     * Frees the native compressor and limiter. Afterwards samples pass through unchanged.
     */
    @Synchronized
    fun release() {
        compressor?.let { it.destroyComp(it.nativeHandle) }
        limiter?.let { it.destroyLimiter(it.nativeHandle) }
        compressor = null
        limiter = null
    }
}
