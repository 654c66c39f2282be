package fm.backtracks.analytics.android.compressor;

public final class CompressorRms
{

    static
    {
        System.loadLibrary("btdsp");
    }

    /**
     * The returned handle is the first argument every other native method here expects.
     */
    public final native long createSimpleCompRms();

    public final native void setCompRmsSampleRate(long l, double d);

    public final native void setCompRmsRatio(long l, double d);

    public final native void setCompRmsThresh(long l, double d);

    public final native void setCompRmsWindow(long l, double d);

    public final native void initCompRmsRuntime(long l);

    public final native void destroyCompRms(long l);

    /**
     * Each instance allocates its own native RMS compressor; pass nativeHandle to destroyCompRms
     * to release it.
     */
    public CompressorRms()
    {
        nativeHandle = createSimpleCompRms();
    }

    // Handle to the native RMS compressor instance.
    public long nativeHandle;
}
