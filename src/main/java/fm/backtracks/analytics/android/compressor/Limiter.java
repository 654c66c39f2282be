package fm.backtracks.analytics.android.compressor;

public final class Limiter
{

    static
    {
        System.loadLibrary("btdsp");
    }

    /**
     * The returned handle is the first argument every other native method here expects.
     */
    public final native long createSimpleLimiter();

    public final native void setLimiterSampleRate(long l, double d);

    public final native void setLimiterThresh(long l, double d);

    public final native void setLimiterAttack(long l, double d);

    public final native void setLimiterRelease(long l, double d);

    public final native void initLimiterRuntime(long l);

    public final native double processLimiter(long l, double ad[]);

    public final native void destroyLimiter(long l);

    /**
     * Each instance allocates its own native limiter, and nothing here frees it; pass nativeHandle
     * to destroyLimiter.
     */
    public Limiter()
    {
        nativeHandle = createSimpleLimiter();
    }

    // Handle to the native limiter instance.
    public long nativeHandle;
}
