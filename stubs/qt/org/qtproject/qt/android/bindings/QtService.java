/*
 * Stand-in for the Qt runtime's QtService, which is not available here: a plain Service whose
 * onCreate starts the native core, as the Qt runtime does. The core's stand-in is a Robolectric
 * shadow of startNativeCore (stubs/host/nativecore).
 */
package org.qtproject.qt.android.bindings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QtService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        startNativeCore(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static native void startNativeCore(Object host);
}
