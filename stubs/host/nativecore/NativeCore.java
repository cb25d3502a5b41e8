/*
 * Stand-in for the app's native core (C++ on the Qt runtime), which is not available here. It is
 * a set of Robolectric shadows of the app's native methods, listed in robolectric.properties. Each
 * native records its call and arguments in calls. Started by the QtActivity/QtService stand-ins,
 * it calls back what the real core calls on start: PlatformHelperService.appLoadCompleted and, for
 * the activity, PlatformHelper.qtFinishedLoading. sendAllData and sendDeviceData answer from the
 * JSON array of devices in the file named by the system property nativecore.data; getBitmap
 * answers the Base64 of the image file of that name beside it, or "" when there is none.
 */
package nativecore;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.galtebex.victronconnect.PlatformHelper;
import com.galtebex.victronconnect.PlatformHelperService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;

public class NativeCore {
    /** The natives called so far, as "name(arg, ...)", oldest first. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    static void record(String name, Object... args) {
        String text = Arrays.deepToString(args);
        calls.add(name + "(" + text.substring(1, text.length() - 1) + ")");
    }

    static void start(Object host) {
        record("startNativeCore", host.getClass().getSimpleName());
        PlatformHelperService.appLoadCompleted();
        if (host instanceof PlatformHelper) {
            new Handler(Looper.getMainLooper()).post(((PlatformHelper) host)::qtFinishedLoading);
        }
    }

    static File dataFile() {
        String path = System.getProperty("nativecore.data");
        return path == null || path.isEmpty() ? null : new File(path);
    }

    static String readDevices() {
        try {
            File file = dataFile();
            return file == null ? "[]" : new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Implements(className = "org.qtproject.qt.android.bindings.QtActivity", isInAndroidSdk = false)
    public static class QtActivityCore extends ShadowActivity {
        @Implementation
        protected static void startNativeCore(Object host) { start(host); }
    }

    @Implements(className = "org.qtproject.qt.android.bindings.QtService", isInAndroidSdk = false)
    public static class QtServiceCore extends ShadowService {
        @Implementation
        protected static void startNativeCore(Object host) { start(host); }
    }

    @Implements(value = PlatformHelperService.class, isInAndroidSdk = false)
    public static class ServiceCore extends QtServiceCore {
        @Implementation
        protected static void closeQtService() { record("closeQtService"); }

        @Implementation
        protected static String sendAllData() {
            record("sendAllData");
            return readDevices();
        }

        @Implementation
        protected static String sendDeviceData(String bindPrefix) throws JSONException {
            record("sendDeviceData", bindPrefix);
            JSONArray devices = new JSONArray(readDevices());
            for (int i = 0; i < devices.length(); i++) {
                if (bindPrefix.equals(devices.getJSONObject(i).optString("bindPrefix"))) {
                    return devices.getJSONObject(i).toString();
                }
            }
            return "{}";
        }

        @Implementation
        protected static String getBitmap(String imgPath, int height, int width) throws Exception {
            record("getBitmap", imgPath, height, width);
            File data = dataFile();
            File image = data == null ? null : new File(data.getParentFile(), imgPath);
            if (image == null || !image.isFile()) return "";
            return Base64.encodeToString(Files.readAllBytes(image.toPath()), Base64.NO_WRAP);
        }

        @Implementation
        protected static void startScan() { record("startScan"); }
    }

    @Implements(value = PlatformHelper.class, isInAndroidSdk = false)
    public static class ActivityCore extends QtActivityCore {
        @Implementation
        protected static void bondingInProgressChanged() { record("bondingInProgressChanged"); }

        @Implementation
        protected static void appInBackground() { record("appInBackground"); }

        @Implementation
        protected static void appInForeground() { record("appInForeground"); }
    }

    @Implements(className = "com.galtebex.victronconnect.UrlHandler", isInAndroidSdk = false)
    public static class UrlCore {
        @Implementation
        protected static void openCustomUrl(String url) { record("openCustomUrl", url); }

        @Implementation
        protected static void openUri(String uri) { record("openUri", uri); }
    }

    @Implements(className = "com.galtebex.victronconnect.MlKitBridge", isInAndroidSdk = false)
    public static class ScanCore {
        @Implementation
        protected static void nativeDeliver(long callbackId, String barcode, String ocrText) {
            record("nativeDeliver", callbackId, barcode, ocrText);
        }
    }

    @Implements(className = "com.galtebex.victronconnect.EdgeSwipeHelper", isInAndroidSdk = false)
    public static class SwipeCore {
        @Implementation
        protected static void nativeOnBegin(long token, int edge) { record("nativeOnBegin", token, edge); }

        @Implementation
        protected static void nativeOnUpdate(long token, float deltaDp) { record("nativeOnUpdate", token, deltaDp); }

        @Implementation
        protected static void nativeOnEnd(long token, float deltaDp, float velocityDpPerSec) {
            record("nativeOnEnd", token, deltaDp, velocityDpPerSec);
        }
    }

    @Implements(className = "com.galtebex.victronconnect.QtRunnableWrapper", isInAndroidSdk = false)
    public static class RunnableCore {
        @Implementation
        protected static void nativeRun(long nativeHandle) { record("nativeRun", nativeHandle); }
    }
}
