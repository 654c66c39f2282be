package fm.backtracks.analytics.android.compressor;

public final class Compressor
{

    static
    {
        System.loadLibrary("btdsp");
    }

    /**
     * The returned handle is the first argument every other native method here expects.
     */
    public final native long createSimpleComp();

    public final native void setCompSampleRate(long l, double d);

    public final native void setCompRatio(long l, double d);

    public final native void setCompThresh(long l, double d);

    public final native void initCompRuntime(long l);

    public final native double processComp(long l, double ad[]);

    public final native void destroyComp(long l);

    /**
     * Each instance allocates its own native compressor, and nothing here frees it; pass
     * nativeHandle to destroyComp.
     */
    public Compressor()
    {
        nativeHandle = createSimpleComp();
    }

    // Handle to the native compressor instance.
    public long nativeHandle;
}
