/*
 * The start: launches the app under Robolectric as Android would (PlatformHelper created, started
 * and resumed, which starts the core stand-in), delivers the ACTION_VIEW intent for the URI given
 * in the system property uri, if any, then pauses the app and prints the core's recorded calls.
 * A content:// URI is answered by HostFiles, which serves content://host-files/<path> from disk.
 */
package nativecore;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;

import com.galtebex.victronconnect.PlatformHelper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "host-files";
        Robolectric.buildContentProvider(HostFiles.class).create(info);

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<PlatformHelper> app = Robolectric.buildActivity(PlatformHelper.class, main).setup();
        shadowOf(Looper.getMainLooper()).idle();
        String uri = System.getProperty("uri", "");
        if (!uri.isEmpty()) {
            app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        }
        app.pause();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Launched " + app.get().getClass().getName() + "; the native core stand-in recorded:");
        for (String call : NativeCore.calls) {
            System.out.println("  " + call);
        }
    }
}
