package com.galtebex.victronconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;


import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import nativecore.HostFiles;
import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlatformHelperTest {
    /**
     * The Robolectric application, used to send broadcasts, read sent broadcasts and locate the
     * files directory that received files are copied into.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every task queued on the main looper, such as the qtFinishedLoading post and broadcast
     * deliveries, so their effects exist before an assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShowsSplashUntilCoreLoadedAndAsksForNotificationsFirst() {
        ActivityController<PlatformHelper> controller = Robolectric.buildActivity(PlatformHelper.class).create();
        PlatformHelper activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The splash is taken as the content view's last child, so it must be added on top of the
        // other content during create.
        View splash = content.getChildAt(content.getChildCount() - 1);
        // After create alone the core has not started, so the splash must still show.
        assertEquals(View.VISIBLE, splash.getVisibility());

        controller.start().resume();
        idle();

        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(Arrays.asList("startNativeCore(PlatformHelper)", "appInForeground()"), NativeCore.calls);
        // Checks that the notification permission is the one requested, with no other permission
        // in that request.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        controller.pause();
        assertEquals("appInBackground()", NativeCore.calls.get(NativeCore.calls.size() - 1));
    }

    @Test
    public void viewIntentsSendLinksToOpenCustomUrlAndFilesToOpenUri() throws Exception {
        // Registers the host-files provider so that a content URI built from a disk path resolves
        // to that file, with the file name as its display name.
        Robolectric.setupContentProvider(HostFiles.class, "host-files");
        File picked = File.createTempFile("report", ".txt");
        Files.write(picked.toPath(), "readings".getBytes());
        ActivityController<PlatformHelper> controller = Robolectric.buildActivity(PlatformHelper.class).setup();
        // Drops the calls from startup so the list holds only what the four view intents cause.
        NativeCore.calls.clear();

        for (String uri : new String[] {"victron-connect://device/1", "https://example.org/x",
                "file:///sdcard/log.txt", "content://host-files" + picked.getPath()}) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        }

        // The copy is expected in the files directory under the provider's display name, which is
        // the temp file's own name.
        File copy = new File(app.getFilesDir(), picked.getName());
        // Both links go to openCustomUrl, a file URI is passed on unchanged to openUri, and a
        // content URI is reported as the file URI of the local copy.
        assertEquals(Arrays.asList("openCustomUrl(victron-connect://device/1)", "openCustomUrl(https://example.org/x)",
                "openUri(file:///sdcard/log.txt)", "openUri(" + copy.toURI() + ")"), NativeCore.calls);
        assertEquals("readings", new String(Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void coreHelpersKeepScreenOnRunCallbacksAndReportBonding() {
        PlatformHelper activity = Robolectric.buildActivity(PlatformHelper.class).setup().get();
        NativeCore.calls.clear();

        // Each flag change is followed by idle() so that a change applied through the main looper
        // is in place before the window flags are read.
        activity.turnFlags(true);
        idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.turnFlags(false);
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Handle 7 identifies the callback, so one Bluetooth state broadcast must show up as
        // exactly one nativeRun(7).
        PlatformHelper.subscribeToBluetoothStateChanges(activity, new QtRunnableWrapper(7));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals(Arrays.asList("nativeRun(7)"), NativeCore.calls);

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Bonding, bonding again, then bonded must give two bondingInProgressChanged calls, so the
        // repeated bonding state must not report a second change.
        for (int state : new int[] {BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED}) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
            idle();
        }
        assertEquals(Arrays.asList("nativeRun(7)", "bondingInProgressChanged()", "bondingInProgressChanged()"), NativeCore.calls);
    }

    @Test
    public void instantReadoutSendsExplicitDeviceUpdateAndDropsEmptyMessages() {
        // An empty message and an empty JSON object must send nothing; only the third call
        // broadcasts.
        PlatformHelper.instantReadoutDeviceChanged(app, "a", "");
        PlatformHelper.instantReadoutDeviceChanged(app, "a", "{}");
        PlatformHelper.instantReadoutDeviceChanged(app, "a", "{\"uid\":\"a\"}");

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(SharedStorage.ACTION_DEVICE_UPDATED, sent.get(0).getAction());
        // The broadcast is expected to be explicit, limited to this app's package.
        assertEquals(app.getPackageName(), sent.get(0).getPackage());
        assertEquals("a", sent.get(0).getStringExtra(SharedStorage.EXTRA_DEVICE_ID));
        assertEquals("{\"uid\":\"a\"}", sent.get(0).getStringExtra(SharedStorage.EXTRA_DEVICE_JSON));
    }

    /**
     * Builds a UsbDevice through its hidden constructor, varying only name, vendor id and product
     * id, with no configurations and false for every flag; the argument types must match that
     * constructor in the SDK Robolectric runs, or the reflective call fails.
     */
    private static UsbDevice usbDevice(String name, int vendorId, int productId) {
        return ReflectionHelpers.callConstructor(UsbDevice.class, from(String.class, name),
                from(int.class, vendorId), from(int.class, productId), from(int.class, 0), from(int.class, 0),
                from(int.class, 0), from(String.class, "maker"), from(String.class, "cable"), from(String.class, "1.0"),
                from(UsbConfiguration[].class, new UsbConfiguration[0]), from(IUsbSerialReader.class, new IUsbSerialReader.Default()),
                from(boolean.class, false), from(boolean.class, false), from(boolean.class, false),
                from(boolean.class, false), from(boolean.class, false));
    }

    /**
     * FLAG_NO_CREATE makes getBroadcast return the existing PendingIntent or null, so a non-null
     * result means the activity has asked permission for the device; the action, package and
     * request code (the device id) must match what the activity used.
     */
    private PendingIntent usbPermissionRequest(UsbDevice device) {
        Intent intent = new Intent("com.galtebex.victronconnect.USB_PERMISSION").setPackage(app.getPackageName());
        return PendingIntent.getBroadcast(app, device.getDeviceId(), intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }

    @Test
    public void onlyUsbDevicesFromTheFilterAreAskedForPermissionAndADenialHolds() {
        // Vendor 0x0403 with product 0x6010 is outside the device filter, so gaining focus and
        // waiting two seconds must not request permission.
        UsbDevice other = usbDevice("/dev/bus/usb/001/002", 0x0403, 0x6010);
        UsbManager usb = app.getSystemService(UsbManager.class);
        shadowOf(usb).addOrUpdateUsbDevice(other, false);
        Robolectric.buildActivity(PlatformHelper.class).setup().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertNull(usbPermissionRequest(other));

        // Vendor 0x0403 with product 0x6001 matches the filter, so attaching it must request
        // permission.
        UsbDevice ftdi = usbDevice("/dev/bus/usb/001/002", 0x0403, 0x6001);
        attach(usb, ftdi);
        assertNotNull(usbPermissionRequest(ftdi));

        // The request is cancelled before the denial arrives, so any later request would show up
        // as a new PendingIntent.
        usbPermissionRequest(ftdi).cancel();
        app.sendBroadcast(new Intent("com.galtebex.victronconnect.USB_PERMISSION").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, ftdi).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        // Even twelve seconds after a denial, no new request may appear for the same device.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(12));
        assertNull(usbPermissionRequest(ftdi));

        // Vendor 0x10C4 with product 0xEA60 is another device in the filter; it is still asked, so
        // a denial applies only to the device that was denied.
        UsbDevice cp210x = usbDevice("/dev/bus/usb/001/003", 0x10C4, 0xEA60);
        attach(usb, cp210x);
        assertNotNull(usbPermissionRequest(cp210x));
    }

    /**
     * Adds the device to the shadow manager without permission, then sends the attach broadcast
     * and waits two seconds so any delayed request has run.
     */
    private void attach(UsbManager usb, UsbDevice device) {
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }
}
