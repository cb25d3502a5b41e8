/*
 * These Robolectric tests cover the app's background behaviour: PlatformHelperService starting and
 * stopping the native core, BleScanManager scheduling background scan work and alarms, and a
 * readout broadcast running a worker that binds the service. Before each test, newProcess resets
 * static flags on both classes, so every test starts as a fresh process would, with no core
 * started and no receiver registered. The first test reads device data from a JSON file named by
 * the nativecore.data system property. It counts core starts, scans and shutdowns in
 * NativeCore.calls, the recorded list of calls into the core. The other tests switch
 * BleScanManager between foreground and background, then inspect the WorkManager, BLE scanner and
 * AlarmManager shadows.
 */
package com.galtebex.victronconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import nativecore.NativeCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        // Without these resets, a flag set true by an earlier test would make the service or scan
        // manager skip its startup path here.
        ReflectionHelpers.setStaticField(PlatformHelperService.class, "appReady", false);
        ReflectionHelpers.setStaticField(PlatformHelperService.class, "mQtStartedInProcess", false);
        ReflectionHelpers.setStaticField(BleScanManager.class, "isStateReceiverRegistered", false);
        ReflectionHelpers.setStaticField(BleScanManager.class, "bgScanRunning", false);
    }

    /**
     * Polls at most 100 times, 20 ms apart (about 2 s), for the call to be recorded. It returns
     * quietly on timeout, so the next assertion is what fails.
     */
    private static void awaitCall(String call) throws InterruptedException {
        for (int i = 0; i < 100 && !NativeCore.calls.contains(call); i++) Thread.sleep(20);
    }

    @Test
    public void serviceStartsCoreOnceAnswersPlaceholdersUntilLoadedThenTheCore() throws Exception {
        // The icon is written into the same folder as the data file; the assertions below expect
        // getIconBitmap to find it there by name.
        File data = File.createTempFile("devices", ".json");
        Files.write(new File(data.getParentFile(), "mppt.png").toPath(), new byte[] {1, 2, 3});
        Files.write(data.toPath(), "[{\"bindPrefix\":\"p1\",\"customName\":\"Solar\"}]".getBytes());
        System.setProperty("nativecore.data", data.getPath());
        try {
            // Before any service exists, the static getters return the placeholders "{}" and "",
            // and restartScan records no core call.
            assertEquals("{}", PlatformHelperService.getAllData());
            assertEquals("{}", PlatformHelperService.getDeviceData("p1"));
            assertEquals("", PlatformHelperService.getIconBitmap("mppt.png", 8, 8));
            PlatformHelperService.restartScan();
            assertTrue(NativeCore.calls.isEmpty());

            ServiceController<PlatformHelperService> first = Robolectric.buildService(PlatformHelperService.class).create();
            // Joining the startup thread makes sure the first instance has started the core before
            // the second is created, so the single recorded start proves the second instance did
            // not start it again.
            ReflectionHelpers.<Thread>getField(first.get(), "mStartupThread").join();
            ServiceController<PlatformHelperService> second = Robolectric.buildService(PlatformHelperService.class).create();
            assertEquals(Arrays.asList("startNativeCore(PlatformHelperService)"), NativeCore.calls);

            // Once loaded, getAllData returns the file's text unchanged, getDeviceData picks the
            // entry whose bindPrefix is p1, and the icon comes back as Base64 with no line
            // wrapping.
            assertEquals("[{\"bindPrefix\":\"p1\",\"customName\":\"Solar\"}]", PlatformHelperService.getAllData());
            assertEquals("Solar", new org.json.JSONObject(PlatformHelperService.getDeviceData("p1")).getString("customName"));
            assertEquals(Base64.encodeToString(new byte[] {1, 2, 3}, Base64.NO_WRAP), PlatformHelperService.getIconBitmap("mppt.png", 8, 8));
            PlatformHelperService.restartScan();
            assertTrue(NativeCore.calls.contains("startScan()"));

            PlatformHelperService service = first.get();
            // onBind hands out a LocalBinder that leads back to the same instance, and a start
            // command makes that instance the static one and puts it in the foreground with a
            // notification.
            assertSame(service, ((PlatformHelperService.LocalBinder) service.onBind(new Intent())).getService());
            first.startCommand(0, 1);
            assertSame(service, PlatformHelperService.getInstance());
            assertNotNull(shadowOf(service).getLastForegroundNotification());

            second.destroy();
            first.destroy();
            // After the wait, the extra 100 ms gives any second closeQtService time to arrive
            // before the count must be exactly one.
            awaitCall("closeQtService()");
            Thread.sleep(100);
            assertEquals(1, NativeCore.calls.stream().filter("closeQtService()"::equals).count());
        } finally {
            // Cleared in finally so that a failed assertion cannot leave later tests reading this
            // file.
            System.clearProperty("nativecore.data");
        }
    }

    private static void idleAndWait() throws InterruptedException {
        // Runs the main looper's pending tasks, then sleeps briefly so worker threads can make
        // progress between rounds.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    private List<WorkInfo> work(String name) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
    }

    private boolean enabled(String name) throws Exception {
        // A unique work name counts as enabled while any of its WorkInfos is unfinished, for
        // example enqueued or running.
        return work(name).stream().anyMatch(info -> !info.getState().isFinished());
    }

    @Test
    public void backgroundFeaturesScheduleScanWorkAndAlarmsOnlyWhileEnabledAndInBackground() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // While the app is in the foreground, enabling notifications must not schedule the
        // periodic work.
        BleScanManager.onAppForeground(app);
        BleScanManager.setBackgroundNotificationsEnabled(app, true);
        assertFalse(enabled("vc_ir_periodic_work"));

        BleScanManager.onAppBackground(app);
        // Enabling again after moving to the background stores the preference and starts three
        // things: the periodic work, one BLE scan and two alarms.
        BleScanManager.setBackgroundNotificationsEnabled(app, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("background_features", Context.MODE_PRIVATE).getBoolean("notifications_enabled", false));
        assertTrue(enabled("vc_ir_periodic_work"));
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        BleScanManager.setBackgroundNotificationsEnabled(app, false);
        assertFalse(enabled("vc_ir_periodic_work"));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        // Disabling cancels the work and the scan, but this assertion still allows one alarm to
        // remain.
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size() <= 1);
    }

    @Test
    public void readoutBroadcastRunsWorkerThatBindsServiceUntilAppComesToForeground() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        BleScanManager.onAppBackground(app);
        // The explicit broadcast reaches BleScanReceiver. Its worker binds the service off the
        // main thread, so the loop idles up to 200 rounds waiting for the binding.
        app.sendBroadcast(new Intent(app, BleScanManager.BleScanReceiver.class).setAction(BleScanManager.ACTION_START_READOUT));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 200 && shadowOf(app).getBoundServiceConnections().isEmpty(); i++) idleAndWait();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // Returning to the foreground must make the worker unbind, which shows up as one unbound
        // connection.
        BleScanManager.onAppForeground(app);
        for (int i = 0; i < 100 && shadowOf(app).getUnboundServiceConnections().isEmpty(); i++) idleAndWait();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
