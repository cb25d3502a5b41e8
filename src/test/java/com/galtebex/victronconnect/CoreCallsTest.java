/*
 * These Robolectric tests cover the Java helpers that the native core calls into. MlKitBridge
 * scans pixels for a QR code or printed text. PairingHelper answers Bluetooth pairing requests
 * with a stored PIN. VrmLogin opens a login page in a Custom Tab or a plain browser. WebBridge
 * carries share requests from a web page to the system chooser, and EdgeSwipeHelper reports drags
 * that start at a screen edge. Results are checked through NativeCore.calls, the recorded calls
 * back into the core, and through the shadows of the application, activities and Bluetooth
 * devices. Helpers beside each test build the inputs: generated bitmaps, ordered pairing
 * broadcasts, an installed browser package, a WebView with the bridge attached, and synthetic
 * touch drags.
 */
package com.galtebex.victronconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nativecore.MlKitEngine;
import nativecore.NativeCore;
import nativecore.WebEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CoreCallsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        // The bridges post their results to the main thread, so nothing is delivered until the
        // main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Calls scanFromInts from a core thread, as the native core does, then runs the main looper.
    private static void scanOnCoreThread(int[] pixels, int width, int height, String prefix, long id) throws Exception {
        Thread core = new Thread(() -> MlKitBridge.scanFromInts(pixels, width, height, prefix, id));
        core.start();
        // Joining first ensures that everything the scan posted is queued before the looper runs
        // it.
        core.join();
        idle();
    }

    @Test
    public void scanDeliversMatchingQrOrPrintedTextOnceAndAnswersInvalidInputAtOnce() throws Exception {
        // Null pixels and zero width are answered at once on the calling thread with empty QR and
        // text fields, in the form nativeDeliver(id, qr, text).
        MlKitBridge.scanFromInts(null, 4, 4, "", 7);
        MlKitBridge.scanFromInts(new int[0], 0, 4, "", 8);
        assertEquals(Arrays.asList("nativeDeliver(7, , )", "nativeDeliver(8, , )"), NativeCore.calls);

        NativeCore.calls.clear();
        BitMatrix qr = new QRCodeWriter().encode("VE-HQ2107", BarcodeFormat.QR_CODE, 96, 96);
        int[] qrPixels = new int[96 * 96];
        for (int i = 0; i < qrPixels.length; i++)
            qrPixels[i] = qr.get(i % 96, i / 96) ? 0xFF000000 : 0xFFFFFFFF;
        scanOnCoreThread(qrPixels, 96, 96, "VE", 9);
        // The decoded QR text starts with the prefix VE, so it fills the QR slot and the text slot
        // stays empty.
        assertEquals(Collections.singletonList("nativeDeliver(9, VE-HQ2107, )"), NativeCore.calls);

        NativeCore.calls.clear();
        BufferedImage printed = new BufferedImage(320, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = printed.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 320, 64);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 32));
        g.drawString("Serial HQ2107", 10, 44);
        // getRGB returns the white 320 by 64 image with its black 32-point text as row-major ARGB
        // ints, with a scan width of 320.
        scanOnCoreThread(printed.getRGB(0, 0, 320, 64, null, 0, 320), 320, 64, "VE", 10);
        // With no QR code present, the recognized line is delivered whole in the text slot.
        assertEquals(Collections.singletonList("nativeDeliver(10, , Serial HQ2107)"), NativeCore.calls);
        // A count of zero shows that every recognizer client opened by these scans was closed
        // again.
        assertEquals(0, MlKitEngine.openClients.get());
    }

    @Test
    public void pairingAnswersStoredPinUntilBondingEndsAndLeavesOthersToTheSystem() {
        PairingHelper helper = new PairingHelper(app);
        // The PIN is stored under a lower-case address, while the device below is looked up in
        // upper case, and the assertions expect them to match.
        helper.setPinForDevice("aa:bb:cc:dd:ee:ff", "1234");
        helper.register();
        List<String> reachedSystem = new ArrayList<>();
        // Registered after PairingHelper, this receiver records address/variant for each pairing
        // request that gets past the helper.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                reachedSystem.add(device.getAddress() + "/" + intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1));
            }
        }, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice known = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        BluetoothDevice other = adapter.getRemoteDevice("11:22:33:44:55:66");

        // A PIN request from the known device gets the stored PIN and goes no further.
        pairingRequest(known, BluetoothDevice.PAIRING_VARIANT_PIN);
        assertArrayEquals("1234".getBytes(), shadowOf(known).getPin());
        assertEquals(Collections.emptyList(), reachedSystem);

        pairingRequest(known, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION);
        pairingRequest(other, BluetoothDevice.PAIRING_VARIANT_PIN);
        bondStateChanged(known, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        pairingRequest(known, BluetoothDevice.PAIRING_VARIANT_PIN);
        // A passkey confirmation (variant 2) and a PIN request from an unknown address (variant 0)
        // both pass through. Entering BOND_BONDING keeps the stored PIN in use, so the fourth
        // request is still answered.
        assertEquals(Arrays.asList("AA:BB:CC:DD:EE:FF/2", "11:22:33:44:55:66/0"), reachedSystem);

        // Moving from BONDING to BONDED ends the bonding attempt, after which a PIN request from
        // the known device reaches the system too.
        bondStateChanged(known, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
        pairingRequest(known, BluetoothDevice.PAIRING_VARIANT_PIN);
        assertEquals("AA:BB:CC:DD:EE:FF/0", reachedSystem.get(2));
    }

    private void pairingRequest(BluetoothDevice device, int variant) {
        // The broadcast is ordered so that a receiver answering the request can stop it before
        // later receivers see it.
        app.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, variant), null);
        idle();
    }

    private void bondStateChanged(BluetoothDevice device, int state, int previousState) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previousState));
        idle();
    }

    @Test
    public void vrmLoginOpensEphemeralTabInSupportingBrowser() {
        ComponentName service = installBrowser("org.example.browser");
        // Binding to the installed tabs service returns BrowserService's binder, so VrmLogin's
        // Custom Tabs connection succeeds.
        shadowOf(app).setComponentNameAndServiceForBindService(service, new BrowserService().onBind(
                new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        VrmLogin.open(activity, "https://vrm.example.org/login");
        idle();

        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.browser", tab.getPackage());
        assertEquals(Uri.parse("https://vrm.example.org/login"), tab.getData());
        assertNotNull(tab.getExtras().getBinder(CustomTabsIntent.EXTRA_SESSION));
        // The tab targets the browser package, carries a session binder and asks for ephemeral
        // browsing.
        assertTrue(tab.getBooleanExtra(CustomTabsIntent.EXTRA_ENABLE_EPHEMERAL_BROWSING, false));
        // An empty list means the Custom Tabs connection was unbound once the tab had been
        // launched.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void vrmLoginFallsBackToBrowserWithoutCustomTabsOrActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With no browser installed, the fallback is a plain ACTION_VIEW with no package and
        // FLAG_ACTIVITY_NEW_TASK.
        VrmLogin.open(activity, "https://vrm.example.org/login");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertNull(view.getPackage());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        installBrowser("org.example.browser");
        // Even with a browser installed, a non-activity context still gets the plain intent with
        // no package.
        VrmLogin.open(app, "https://vrm.example.org/login");
        assertNull(shadowOf(app).getNextStartedActivity().getPackage());
    }

    private ComponentName installBrowser(String packageName) {
        // Registers an activity that handles http and https VIEW intents, and a service that
        // answers Custom Tabs connections with the ephemeral browsing category.
        ComponentName browser = new ComponentName(packageName, packageName + ".Browser");
        ComponentName service = new ComponentName(packageName, packageName + ".TabsService");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        IntentFilter tabs = new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        tabs.addCategory("androidx.browser.customtabs.category.EphemeralBrowsing");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, view);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, tabs);
        return service;
    }

    /** The browser's Custom Tabs service: it warms up and opens sessions. */
    static class BrowserService extends CustomTabsService {
        /**
         * Only warmup and newSession succeed, which is all the connection and session setup need;
         * every other request is refused or ignored.
         */
        @Override protected boolean warmup(long flags) { return true; }
        @Override protected boolean newSession(CustomTabsSessionToken session) { return true; }
        @Override protected boolean mayLaunchUrl(CustomTabsSessionToken session, Uri url, Bundle extras, List<Bundle> others) { return false; }
        @Override protected Bundle extraCommand(String command, Bundle args) { return null; }
        @Override protected boolean updateVisuals(CustomTabsSessionToken session, Bundle bundle) { return false; }
        @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken session, Uri origin) { return false; }
        @Override protected int postMessage(CustomTabsSessionToken session, String message, Bundle extras) { return 0; }
        @Override protected boolean validateRelationship(CustomTabsSessionToken session, int relation, Uri origin, Bundle extras) { return false; }
        @Override protected boolean receiveFile(CustomTabsSessionToken session, Uri uri, int purpose, Bundle extras) { return false; }
    }

    @Test
    public void webShareSendsImageThroughChooserAndReportsTheChosenApp() throws Exception {
        WebView webView = vrmPage();
        List<String> replies = new ArrayList<>();

        // WebEngine.listeners maps each WebView to the listener the bridge added. The message
        // comes from the VRM origin in the main frame, with an image given as a file name and
        // Base64 data.
        WebEngine.listeners.get(webView).onPostMessage(webView, new WebMessageCompat("{\"title\":\"Chart\","
                + "\"image\":{\"fileName\":\"a/chart.png\",\"base64\":\"AQID\"}}"), VRM, true, page(replies));

        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Only the last segment of a/chart.png is kept: the file is written under Temp/share and
        // shared through the app's content provider URI.
        assertEquals(Uri.parse("content://com.galtebex.victronconnect.share/files/Temp/share/chart.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(app.getFilesDir(), "Temp/share/chart.png").toPath()));

        IntentSender chosen = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // Sending the chooser's result IntentSender with a chosen component stands for the user
        // picking an app. After idling, the page is told "completed" with that component's
        // package.
        chosen.sendIntent(app, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("org.example.mail", "org.example.mail.Compose")), null, null);
        idle();
        assertEquals(Collections.singletonList("{\"status\":\"completed\",\"activity\":\"org.example.mail\"}"), replies);
    }

    @Test
    public void webShareReportsClosedShareErrorsAndIgnoresFrames() {
        WebView webView = vrmPage();
        WebViewCompat.WebMessageListener bridge = WebEngine.listeners.get(webView);
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        List<String> broken = new ArrayList<>();

        // A message from a sub-frame is ignored, so no chooser starts.
        bridge.onPostMessage(webView, new WebMessageCompat("{\"text\":\"hi\"}"), VRM, false, page(first));
        assertNull(shadowOf(app).getNextStartedActivity());
        bridge.onPostMessage(webView, new WebMessageCompat("{\"text\":\"hi\"}"), VRM, true, page(first));
        bridge.onPostMessage(webView, new WebMessageCompat("{\"text\":\"again\"}"), VRM, true, page(second));
        // A second share arriving while the first is open answers the first with "closed".
        assertEquals(Collections.singletonList("{\"status\":\"closed\"}"), first);

        WebBridge.onAppResumed();
        // Returning to the app and waiting a second without a choice closes the pending share.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Collections.singletonList("{\"status\":\"closed\"}"), second);

        bridge.onPostMessage(webView, new WebMessageCompat("{\"image\":{}}"), VRM, true, page(broken));
        // An image with no fields produces an error reply, and the earlier share gets no second
        // answer.
        assertTrue(broken.get(0).startsWith("{\"status\":\"error\""));
        assertEquals(Collections.singletonList("{\"status\":\"closed\"}"), first);
    }

    private static final Uri VRM = Uri.parse("https://vrm.galtebex.com");

    /** A loaded VRM page in an activity, with the bridge attached as the core attaches it. */
    private WebView vrmPage() {
        // Each test is a new process, where the chooser receiver is not yet registered.
        ReflectionHelpers.setStaticField(WebBridge.class, "sReceiverRegistered", false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        webView.loadUrl("https://vrm.galtebex.com/installation/1");
        WebBridge.attach(activity, "https://vrm.galtebex.com");
        // attach injects a script defining window.Android; WebEngine.scripts keeps the injected
        // scripts for each WebView.
        assertTrue(WebEngine.scripts.get(webView).contains("window.Android"));
        return webView;
    }

    private static JavaScriptReplyProxy page(List<String> replies) {
        // Collects text replies for assertions and drops binary ones.
        return new JavaScriptReplyProxy() {
            @Override public void postMessage(String message) { replies.add(message); }
            @Override public void postMessage(byte[] message) { }
        };
    }

    @Test
    public void edgeSwipeReportsDragsFromArmedEdgeOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        // Arms edge swipes for id 5 with 20 as the edge argument. Idling runs the posted install
        // before any touches are sent.
        EdgeSwipeHelper.install(5L, 20, activity);
        idle();

        drag(webView, 5, 9, 12);
        drag(webView, 150, 200, 250);
        // Nothing is reported for a drag from x 5 whose first move is only 4 px, or for one
        // starting at x 150.
        assertEquals(Collections.emptyList(), NativeCore.calls);

        drag(webView, 5, 60, 80);
        // Distances are measured from the down point: the update is 80 − 5 = 75 and the end is 90
        // − 5 = 85.
        assertEquals(Arrays.asList("nativeOnBegin(5, 0)", "nativeOnUpdate(5, 75.0)", "nativeOnEnd(5, 85.0, 1500.0)"),
                NativeCore.calls);

        NativeCore.calls.clear();
        EdgeSwipeHelper.updateGeometry(5L, 0, 0, 320, 400, 40);
        idle();
        // With 40 as the last argument of updateGeometry, a drag starting at x 30 now begins a
        // swipe.
        drag(webView, 30, 90, 110);
        assertEquals("nativeOnBegin(5, 0)", NativeCore.calls.get(0));

        NativeCore.calls.clear();
        EdgeSwipeHelper.uninstall(5L);
        idle();
        // After uninstall, the same drag that was reported before reports nothing.
        drag(webView, 5, 60, 80);
        assertEquals(Collections.emptyList(), NativeCore.calls);
    }

    /** A horizontal drag at y 100: down at x, moves to lockX and lockX + 20, up 10 px further, 10 ms apart. */
    private static void drag(WebView webView, float x, float lockX, float moveX) {
        // All four events share down time t and are dispatched straight to the WebView.
        long t = SystemClock.uptimeMillis();
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, lockX, 100, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, moveX, 100, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, moveX + 10, 100, 0));
    }
}
