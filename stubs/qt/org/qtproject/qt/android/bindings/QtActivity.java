/*
 * Stand-in for the Qt runtime's QtActivity, which is not available here: a plain Activity whose
 * onCreate starts the native core, as the Qt runtime does. The core's stand-in is a Robolectric
 * shadow of startNativeCore (stubs/host/nativecore).
 */
package org.qtproject.qt.android.bindings;

import android.app.Activity;
import android.os.Bundle;

public class QtActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startNativeCore(this);
    }

    private static native void startNativeCore(Object host);
}
