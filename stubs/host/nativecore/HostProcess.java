/*
 * Part of the host: the application object of the Robolectric process (robolectric.properties).
 * Android creates the manifest's content providers as the process starts, before the app runs,
 * which is how WorkManager and ML Kit initialize; Robolectric creates them only on first use, so
 * this does it at the start, in the same order. Each test is a new process to Robolectric but
 * shares the JVM, so the singletons those providers set up, and the core stand-in's record of
 * calls, are first cleared, as in a new process.
 */
package nativecore;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.robolectric.Robolectric;

public class HostProcess extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Android names the default process after the package; Robolectric leaves it unset.
        getApplicationInfo().processName = getPackageName();
        NativeCore.calls.clear();
        try {
            for (String name : new String[] {"androidx.startup.AppInitializer", "androidx.work.impl.WorkManagerImpl",
                    "com.google.mlkit.common.sdkinternal.MlKitContext"}) {
                Class<?> singleton = Class.forName(name);
                for (Field field : singleton.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == singleton) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
            Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
            for (ProviderInfo info : providers) {
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
