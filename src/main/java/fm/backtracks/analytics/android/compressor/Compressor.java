/*
 * Java face of a native compressor in the btdsp library. The constructor creates a native instance
 * and keeps its handle, which every other native method takes as its first argument.
 */
package fm.backtracks.analytics.android.compressor;

public final class Compressor
{

    static
    {
        // Runs once when the class loads, so the native methods are bound before any constructor
        // calls createSimpleComp.
        System.loadLibrary("btdsp");
    }

    public final native long createSimpleComp();

    public final native void setCompSampleRate(long handle, double sampleRate);

    public final native void setCompRatio(long handle, double ratio);

    public final native void setCompThresh(long handle, double threshold);

    public final native void initCompRuntime(long handle);

    public final native double processComp(long handle, double[] samples);

    public final native void destroyComp(long handle);

    public Compressor()
    {
        nativeHandle = createSimpleComp();
    }

    // Handle to the native compressor instance.
    public long nativeHandle;
}
