/*
 * Java face of a native limiter in btdsp, with threshold, attack and release settings. The
 * constructor stores the handle from createSimpleLimiter, which every other native method takes.
 */
package fm.backtracks.analytics.android.compressor;

public final class Limiter
{

    static
    {
        System.loadLibrary("btdsp");
    }

    public final native long createSimpleLimiter();

    public final native void setLimiterSampleRate(long handle, double sampleRate);

    public final native void setLimiterThresh(long handle, double threshold);

    public final native void setLimiterAttack(long handle, double attack);

    public final native void setLimiterRelease(long handle, double release);

    public final native void initLimiterRuntime(long handle);

    /**
     * Passes a whole sample array and returns one double rather than a processed array.
     */
    public final native double processLimiter(long handle, double[] samples);

    public final native void destroyLimiter(long handle);

    public Limiter()
    {
        nativeHandle = createSimpleLimiter();
    }

    // Handle to the native limiter instance.
    public long nativeHandle;
}
