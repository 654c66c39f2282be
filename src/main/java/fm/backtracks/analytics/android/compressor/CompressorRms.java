/*
 * Java face of a native RMS compressor in btdsp. The constructor stores the handle from
 * createSimpleCompRms, and each setter, the runtime init and destroy take that handle. Unlike
 * Compressor, it has a window setter and no process method.
 */
package fm.backtracks.analytics.android.compressor;

public final class CompressorRms
{

    static
    {
        System.loadLibrary("btdsp");
    }

    public final native long createSimpleCompRms();

    public final native void setCompRmsSampleRate(long handle, double sampleRate);

    public final native void setCompRmsRatio(long handle, double ratio);

    public final native void setCompRmsThresh(long handle, double threshold);

    public final native void setCompRmsWindow(long handle, double window);

    public final native void initCompRmsRuntime(long handle);

    public final native void destroyCompRms(long handle);

    public CompressorRms()
    {
        nativeHandle = createSimpleCompRms();
    }

    // Handle to the native RMS compressor instance.
    public long nativeHandle;
}
