/*
 * Part of the host: the application object of the Robolectric process (robolectric.properties).
 * Android creates the manifest's content providers as the process starts, before the app runs,
 * which is how WorkManager and ML Kit initialize; Robolectric creates them only on first use, so
 * this does it at the start, in the same order.
 */
package nativecore;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.util.Arrays;

import org.robolectric.Robolectric;

public class HostProcess extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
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
