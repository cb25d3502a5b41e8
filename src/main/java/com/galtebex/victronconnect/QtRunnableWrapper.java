package com.galtebex.victronconnect;

/**
 * Lets a native handle be passed wherever a Runnable callback is expected.
 */
public class QtRunnableWrapper implements Runnable {

    private long mNativeHandle;

    public QtRunnableWrapper(long nativeHandle) {
        this.mNativeHandle = nativeHandle;
    }

    // Forwards to the native handler bound to this handle.
    public void run() {
        nativeRun(mNativeHandle);
    }

    private static native void nativeRun(long nativeHandle);
}
