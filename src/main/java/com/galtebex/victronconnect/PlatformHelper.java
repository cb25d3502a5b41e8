/*
 * Hosts the Qt-based app as an Android activity and gives native code static helpers for
 * permissions, Bluetooth, location, USB, screen and file sharing. Most helpers read static state
 * that onCreate fills in (m_instance, m_context, m_window, m_usbManager), so they assume onCreate
 * has already run. USB devices are granted one at a time: attach broadcasts and a periodic settle
 * scan feed a queue of device ids, and requestNextUsbPermission takes one id, asks the system, and
 * waits for the permission broadcast or a watchdog timeout before moving on. On first start the
 * notification permission is asked before the Bluetooth permissions, and a flag holds Bluetooth
 * requests back until the notification result arrives. Bluetooth, permission and location changes
 * reach the caller by running stored callback objects when they are Runnables.
 */
package com.galtebex.victronconnect;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.qtproject.qt.android.bindings.QtActivity;

/**
 * Static methods act on the instance stored in m_instance, so they need onCreate to have run at
 * least once.
 */
public class PlatformHelper extends QtActivity {

    /**
     * Covers the Qt content from onCreate until qtFinishedLoading sets it to GONE.
     */
    private FrameLayout splashOverlay;
    /**
     * Set in onCreate; until then the USB helpers return early or find no devices.
     */
    private static UsbManager m_usbManager;
    private BroadcastReceiver m_UsbReceiver = null;
    private BroadcastReceiver m_WakeReceiver = null;
    private BroadcastReceiver m_BondReceiver = null;
    /**
     * Routes results in onRequestPermissionsResult: 1001 is used for every request made by
     * explainOrRequestPermissions, whatever permissions it holds, and 1002 only for the
     * notification permission.
     */
    private static final int BLUETOOTH_PERMISSION_REQUEST_CODE = 1001;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 1002;
    private static PlatformHelper m_instance;
    /**
     * Stored by the subscribe methods; each is run only if it is a Runnable, so any other object
     * is kept but never called.
     */
    private static Object callbackBTState = null;
    private static Object callbackBTPermissions = null;
    private static Object callbackLocationState = null;
    /**
     * Addresses of Bluetooth devices now in the bonding state; bondingInProgress reports whether
     * this set is non-empty.
     */
    private static Set<String> m_bondingDevices = new HashSet<>();
    private static boolean inBackground = false;
    /**
     * True from the first-start notification request until its result arrives; while true,
     * explainOrRequestPermissions refuses any request list that contains BLUETOOTH_SCAN.
     */
    private static boolean notificationPermissionRequestedOnFirstStart = false;
    /**
     * Last combined location on/off value seen, so onLocationStateChanged runs the callback only
     * when that value flips.
     */
    private static boolean lastLocationState = false;
    private static String TAG = "[PlatformHelperJNI]";
    /**
     * Main-thread handler that delays re-hiding the system bars in full-screen mode.
     */
    private final Handler hideHandler = new Handler(Looper.getMainLooper());
    /**
     * Actions that turnFlags broadcasts and that the wake receiver registered in onCreate turns
     * into FLAG_KEEP_SCREEN_ON changes on this window.
     */
    public static String KEEP_SCREEN_ON = "com.galtebex.victronconnect.KEEP_SCREEN_ON";
    public static String KEEP_SCREEN_ON_CLEAR = "com.galtebex.victronconnect.KEEP_SCREEN_ON_CLEAR";
    public static boolean isAppStarted = false;

    private void appStarted() {
        isAppStarted = true;
    }


    /**
     * Set at the end of onCreate, once the receivers and the USB manager exist; before then
     * requestNextUsbPermission returns at its first guard.
     */
    private static boolean m_usbGateReady = false;
    /**
     * Follows onResume and onPause; permission prompts start only while it is true.
     */
    private static boolean m_usbResumed = false;

    // USB queue-based multi-device permission handling
    private static boolean m_usbInFlight = false;
    /**
     * Device id of the request waiting for an answer, or -1 when none; the watchdog and the detach
     * and permission handlers compare against it.
     */
    private static int m_usbInFlightId = -1;

    /**
     * Device ids waiting for a permission request, oldest first; enqueueUsbIdIfMissing keeps it
     * free of duplicates, and it is only touched from the main-thread handler and the receivers.
     */
    private static final ArrayList<Integer> m_usbQueue = new ArrayList<>();
    /**
     * Device ids whose permission the user denied; the queue takes them no more. A device that is
     * plugged in again gets a new id and is asked again.
     */
    private static final Set<Integer> m_usbDenied = new HashSet<>();
    private static final Handler m_usbHandler = new Handler(Looper.getMainLooper());

    private static boolean m_usbScanRunning = false;
    private static int m_usbScanTicksLeft = 0;
    /**
     * The scan runs its first tick at once and the rest 800 ms apart, so with 14 ticks the last
     * one runs 13 × 0.8 = 10.4 s after the scan starts.
     */
    private static final int USB_SCAN_TICKS = 14;
    private static final long USB_SCAN_INTERVAL_MS = 800L;

    /**
     * If no permission broadcast arrives within this time, the watchdog clears the in-flight state
     * so the queue can move on.
     */
    private static final long USB_PERMISSION_WATCHDOG_MS = 10000L; // 10s

    /**
     * Only one watchdog is pending at a time, because arming a new one cancels the previous one
     * first.
     */
    private static Runnable m_usbWatchdogRunnable = null;

    // Delay between consecutive USB permission requests
    private static final long USB_NEXT_REQUEST_DELAY_MS = 500L;

    // Dynamic broadcast action
    private static String ACTION_USB_PERMISSION = "com.galtebex.victronconnect.USB_PERMISSION";

    /**
     * Builds the PendingIntent that the system fires with the user's answer. The device id serves
     * as the request code, so each device gets its own PendingIntent, and FLAG_UPDATE_CURRENT does
     * not overwrite an entry that belongs to another device. On API 31 and later the intent is
     * mutable, which lets the system attach the device and granted extras that the receiver reads.
     */
    private static PendingIntent usbPermissionIntentFor(UsbDevice device) {
        Intent intent = new Intent(ACTION_USB_PERMISSION);

        // Make delivery deterministic
        intent.setPackage(m_instance.getPackageName());

        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12+
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }

        return PendingIntent.getBroadcast(m_instance, device.getDeviceId(), intent, flags);
    }

    /**
     * A linear scan keeps the queue free of duplicates, and an id that is already queued keeps its
     * place. The comparison unboxes q, which is why q is checked for null first.
     */
    private static void enqueueUsbIdIfMissing(int id) {
        for (int i = 0; i < m_usbQueue.size(); i++) {
            Integer q = m_usbQueue.get(i);
            if (q != null && q == id) return;
        }
        m_usbQueue.add(id);
    }

    /**
     * Removes only the first match; that is enough because enqueueUsbIdIfMissing never adds an id
     * twice.
     */
    private static void removeUsbIdIfPresent(int id) {
        for (int i = 0; i < m_usbQueue.size(); i++) {
            Integer q = m_usbQueue.get(i);
            if (q != null && q == id) {
                m_usbQueue.remove(i);
                return;
            }
        }
    }

    /**
     * Returns the attached device with this id, or null if it has been unplugged or the manager is
     * not set yet.
     */
    private static UsbDevice findDeviceById(int id) {
        if (m_usbManager == null) return null;
        for (UsbDevice d : m_usbManager.getDeviceList().values()) {
            if (d != null && d.getDeviceId() == id) return d;
        }
        return null;
    }

    /**
     * Only logs; a granted device needs no further step here.
     */
    private static void onUsbPermissionGranted(UsbDevice device) {
        Log.d(TAG, "USB permission granted for deviceId=" + device.getDeviceId() + " name=" + device.getDeviceName());
    }

    /**
     * Queues every attached device that passes isUsableUsbDevice, lacks permission and was not
     * denied it. Devices that already have permission are never queued, so they are never prompted
     * again.
     */
    private static void refreshUsbQueueFromDeviceList() {
        if (m_usbManager == null) return;

        Log.d(TAG, "USB deviceList size=" + m_usbManager.getDeviceList().size());

        for (UsbDevice d : m_usbManager.getDeviceList().values()) {
            if (d == null) continue;
            if (!isUsableUsbDevice(d)) continue;

            // Already has permission -> skip (no queueing)
            if (m_usbManager.hasPermission(d)) {
                continue;
            }
            if (m_usbDenied.contains(d.getDeviceId())) continue;

            enqueueUsbIdIfMissing(d.getDeviceId());
        }
    }

    /**
     * Cancels the pending watchdog, if any; called when an answer or a detach settles the
     * in-flight request.
     */
    private static void clearUsbWatchdog() {
        if (m_usbWatchdogRunnable != null) {
            m_usbHandler.removeCallbacks(m_usbWatchdogRunnable);
            m_usbWatchdogRunnable = null;
        }
    }

    /**
     * The captured id makes the timeout act only on the request it was armed for: if the in-flight
     * id has changed or been cleared by then, the runnable does nothing.
     */
    private static void armUsbWatchdog(final int inFlightId) {
        clearUsbWatchdog();
        m_usbWatchdogRunnable = new Runnable() {
            @Override
            public void run() {
                // If still stuck waiting on the same in-flight, unstick and move on
                if (m_usbInFlight && m_usbInFlightId == inFlightId) {
                    Log.w(TAG, "USB permission watchdog fired for deviceId=" + inFlightId + " (broadcast missing?)");
                    m_usbInFlight = false;
                    m_usbInFlightId = -1;

                    // Treat as no-answer and continue flow
                    requestNextUsbPermission();
                }
            }
        };

        m_usbHandler.postDelayed(m_usbWatchdogRunnable, USB_PERMISSION_WATCHDOG_MS);
    }

    /**
     * Starts at most one permission prompt. The guards run in order: nothing before onCreate
     * finishes, nothing while paused, a retry every 800 ms while the window lacks focus (the chain
     * ends at the resumed guard once the activity pauses), and nothing while a request is already
     * waiting. The loop then drops gone, unusable or already granted ids and requests the first
     * one left, arming the watchdog first so a lost broadcast cannot block the queue.
     */
    private static void requestNextUsbPermission() {
        if (!m_usbGateReady) {
            Log.d(TAG, "USB gate not ready");
            return;
        }
        if (!m_usbResumed) {
            Log.d(TAG, "USB activity not resumed");
            return;
        }
        if (m_instance == null || !m_instance.hasWindowFocus()) {
            Log.d(TAG, "USB no window focus; retrying");
            m_usbHandler.postDelayed(new Runnable() {
                @Override public void run() { requestNextUsbPermission(); }
            }, 800);
            return;
        }
        if (m_usbInFlight) {
            Log.d(TAG, "USB permission already in-flight for id=" + m_usbInFlightId);
            return;
        }

        // Safety valve: build queue from currently known devices (helps if ATTACHED was missed)
        refreshUsbQueueFromDeviceList();

        // Example: the queue is [5, 7], device 5 has been unplugged and 7 lacks permission.
        // findDeviceById returns null for 5, so it is dropped; 7 is marked in flight and
        // requested, and the method returns with the queue empty.
        while (!m_usbQueue.isEmpty()) {
            int id = m_usbQueue.remove(0);

            UsbDevice d = findDeviceById(id);
            if (d == null) continue;
            if (!isUsableUsbDevice(d)) continue;

            // If already has permission, handle immediately (and do NOT send another request)
            if (m_usbManager.hasPermission(d)) {
                onUsbPermissionGranted(d);
                continue;
            }

            // The device is marked in flight before requestPermission, so calls from the scan or
            // the receivers in the meantime return at the in-flight guard.
            m_usbInFlight = true;
            m_usbInFlightId = id;

            Log.d(TAG, "Requesting USB permission for deviceId=" + id);
            armUsbWatchdog(id);

            m_usbManager.requestPermission(d, usbPermissionIntentFor(d));
            return;
        }

        Log.d(TAG, "No more USB devices needing permission");
    }

    /**
     * Starts the repeating scan unless one is already running; a call during a scan does not
     * extend it. Each tick refreshes the queue and tries a request, so devices that enumerate
     * late, or whose prompt timed out, are picked up again while the scan lasts.
     */
    private static void startUsbSettleScan() {
        if (m_usbScanRunning) return;

        m_usbScanRunning = true;
        m_usbScanTicksLeft = USB_SCAN_TICKS;

        m_usbHandler.post(new Runnable() {
            @Override
            public void run() {
                // Every tick: discover devices + queue missing permission requests
                refreshUsbQueueFromDeviceList();

                // We should only prompt if we are resumed/focused (requestNextUsbPermission has guards)
                requestNextUsbPermission();

                // Counts down from USB_SCAN_TICKS; at 0 the running flag is cleared, so the next
                // trigger can start a fresh scan.
                m_usbScanTicksLeft--;

                if (m_usbScanTicksLeft > 0) {
                    m_usbHandler.postDelayed(this, USB_SCAN_INTERVAL_MS);
                } else {
                    m_usbScanRunning = false;
                    logUsbDevices("USB_SCAN_DONE");
                }
            }
        });
    }



    /**
     * m_usbResumed is set before the scan starts, so its first tick can already prompt, and the
     * 300 ms delayed call tries again once window focus may have arrived. The Bluetooth permission
     * callback runs on every resume, so the caller can re-check permissions each time the activity
     * comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        WebBridge.onAppResumed();

        m_usbResumed = true;

        notifyBluetoothPermissionChanged();
        BleScanManager.onAppForeground(this);
        appInForeground();

        // Ensure scanning runs while resumed
        startUsbSettleScan();

        // Give a small delay on resume to regain focus, then request if needed
        m_usbHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestNextUsbPermission();
            }
        }, 300);
    }

    /**
     * Neither of this class's codes reads grantResults; each ends in a callback or a fresh
     * permission check. Any other code is passed on to QtActivity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == BLUETOOTH_PERMISSION_REQUEST_CODE) {
            Log.d(TAG, "Bluetooth permission request completed");

            notifyBluetoothPermissionChanged();
        } else if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            Log.d(TAG, "Notification permission request completed");
            BleScanManager.reconcileBackgroundWork(this);

            // Only the first-start sequence chains into Bluetooth. The flag is cleared first, so
            // explainOrRequestPermissions no longer defers; then, after 250 ms and only on API 31
            // and later, scan and connect are requested if either one is missing.
            if (notificationPermissionRequestedOnFirstStart) {
                notificationPermissionRequestedOnFirstStart = false;

                // After a short delay, request Bluetooth permissions if needed.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            boolean scanGranted =
                                    PlatformHelper.checkPermissionGranted(Manifest.permission.BLUETOOTH_SCAN);
                            boolean connectGranted =
                                    PlatformHelper.checkPermissionGranted(Manifest.permission.BLUETOOTH_CONNECT);

                            if (!scanGranted || !connectGranted) {
                                // skipRationale = true because this is a first-run prompt sequence.
                                PlatformHelper.explainOrRequestPermissions(
                                        Manifest.permission.BLUETOOTH_SCAN + "," +
                                                Manifest.permission.BLUETOOTH_CONNECT,
                                        true);
                            }
                        }
                    }
                }, 250L);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Clearing m_usbResumed stops new prompts and ends any focus-retry chain at its next check.
     */
    @Override
    protected void onPause() {
        super.onPause();
        m_usbResumed = false;
        BleScanManager.onAppBackground(this);
        appInBackground();
    }

    /**
     * Unregisters the receivers that onCreate registered, so a recreated activity does not leave
     * the old ones behind.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(m_WakeReceiver);
        unregisterReceiver(m_BondReceiver);
        unregisterReceiver(m_UsbReceiver);
        super.onDestroy();
    }

    /**
     * Allow-list of vendor and product id pairs accepted as USB devices. Any unlisted vendor
     * returns false, and one vendor id accepts any product id. Example: vid 0x0403 with pid 0x6010
     * is rejected, because only 0x6001 and 0x6015 are listed for that vendor.
     */
    private static boolean isUsableUsbDevice(UsbDevice d) {
        int vid = d.getVendorId();
        int pid = d.getProductId();

        switch (vid) {
            case 0x0403: // FTDI
                return pid == 0x6001 || pid == 0x6015;

            case 0x067B:
                return pid == 0xEA60;

            case 0x10C4: // CP210x
                return pid == 0xEA60;

            case 0x16C0: // PJRC/Teensy
                return pid == 0x0483;

            case 0x2341: // Arduino
                return true;

            default:
                return false;
        }
    }

    /**
     * The order of steps matters. The static instance, window and context are set before any
     * helper reads them. The receivers and the USB manager exist before m_usbGateReady opens. The
     * settle scan starts only after the gate opens, so its ticks can request permission as soon as
     * the activity is resumed and focused.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        ViewGroup content = findViewById(android.R.id.content);

        // 1) Create a splash overlay
        splashOverlay = new FrameLayout(this);
        splashOverlay.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        // 2) Load the splash image as a background resource
        splashOverlay.setBackgroundResource(R.drawable.splash); 

        // 3) Add it to the top-level activity
        addContentView(splashOverlay, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));

        // Hides the navigation bar while the splash shows; a swipe brings it back only for a
        // moment.
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), splashOverlay);
        controller.hide(WindowInsetsCompat.Type.navigationBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);


        m_instance = this;
        m_window = this.getWindow();
        m_context = getApplicationContext();

        // Reads m_context, so it must follow the assignment above.
        setAllowedScreenOrientations();


        // Register the wake receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(KEEP_SCREEN_ON);
        intentFilter.addAction(KEEP_SCREEN_ON_CLEAR);
        // Applies or clears FLAG_KEEP_SCREEN_ON on this window for the two actions that turnFlags
        // sends; it is registered not exported, so only broadcasts from this app reach it.
        m_instance.m_WakeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (KEEP_SCREEN_ON.equals(action)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Log.d(TAG, "Flag KEEP_SCREEN_ON set");
            }
            if (KEEP_SCREEN_ON_CLEAR.equals(action)) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Log.d(TAG, "Flag KEEP_SCREEN_ON cleared");
            }
            }
        };
        m_instance.registerReceiver(m_WakeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        // Bond receiver: it tracks which devices are bonding and calls the native
        // bondingInProgressChanged only when the set switches between empty and non-empty.
        // Example: A starts bonding ({} → {A}, call), B starts ({A,B}, no call), A finishes ({B},
        // no call), B fails ({}, call). Any state other than BOND_BONDING, including a missing
        // extra read as -1, removes the address.
        m_instance.registerReceiver(m_BondReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "BondReceiver::onReceive");

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    String strAddr = device.getAddress();
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    boolean wasEmpty = m_bondingDevices.isEmpty();
                    Log.d(TAG, "BondReceiver::onReceive " + strAddr + "," + bondState + "," + wasEmpty);

                    if (bondState == BluetoothDevice.BOND_BONDING)
                        m_bondingDevices.add(strAddr);
                    else
                        m_bondingDevices.remove(strAddr);

                    if (wasEmpty != m_bondingDevices.isEmpty()) {
                        Log.d(TAG, "BondReceiver::onReceive bondingInProgressChanged");
                        bondingInProgressChanged();
                    }
                }
            }
        }, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), Context.RECEIVER_EXPORTED);

        m_usbManager = (UsbManager)getSystemService(USB_SERVICE);

        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbFilter.addAction(ACTION_USB_PERMISSION);

        // USB receiver. An attach queues a usable device and schedules a request. A detach drops
        // the id and frees the in-flight slot if that device was waiting. The permission broadcast
        // clears the watchdog and the in-flight state, continues with the queue after 500 ms and
        // restarts the settle scan.
        m_instance.m_UsbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d(TAG, "mUsbReceived::onReceive " + action);

                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null && isUsableUsbDevice(device)) {
                        enqueueUsbIdIfMissing(device.getDeviceId());
                        // Force a settle scan so the new device gets picked up
                        startUsbSettleScan();
                        m_usbHandler.postDelayed(new Runnable() {
                            @Override public void run() { requestNextUsbPermission(); }
                        }, USB_NEXT_REQUEST_DELAY_MS);
                    }
                    // Logs on every attach, including devices that were not queued.
                    logUsbDevices("onAttached");
                    return;
                }

                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        int id = device.getDeviceId();
                        removeUsbIdIfPresent(id);
                        // Without this the queue would stay blocked on a device that can no longer
                        // answer until the watchdog fired.
                        if (m_usbInFlight && m_usbInFlightId == id) {
                            m_usbInFlight = false;
                            m_usbInFlightId = -1;
                            clearUsbWatchdog();
                        }
                    }
                    // Scheduled even when the broadcast carries no device extra.
                    m_usbHandler.postDelayed(new Runnable() {
                        @Override public void run() { requestNextUsbPermission(); }
                    }, 300);
                    return;
                }

                if (PlatformHelper.ACTION_USB_PERMISSION.equals(action)) {
                    Log.d(TAG, "USB_PERMISSION received, extras=" + intent.getExtras());

                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                    // The in-flight state is cleared even without a device extra, since only one
                    // request can be outstanding at a time.
                    clearUsbWatchdog();

                    m_usbInFlight = false;
                    m_usbInFlightId = -1;

                    if (device != null) {
                        int id = device.getDeviceId();
                        // The id was already taken off the queue when it was requested; this
                        // removes it again in case the scan queued it again in the meantime.
                        removeUsbIdIfPresent(id);

                        if (granted) {
                            onUsbPermissionGranted(device);
                        } else {
                            // Remembered, so that no settle scan queues it and prompts again.
                            m_usbDenied.add(id);
                            Log.d(TAG, "USB permission denied for deviceId=" + id);
                        }
                    } else {
                        Log.w(TAG, "USB permission broadcast without device extra");
                    }

                    // Continue with next queued device after a small delay
                    m_usbHandler.postDelayed(new Runnable() {
                        @Override public void run() { requestNextUsbPermission(); }
                    }, USB_NEXT_REQUEST_DELAY_MS);

                    // Refresh discovery / re-add any devices left unauthorized
                    startUsbSettleScan();
                    return;
                }

            }
        };

        // Registered not exported; the permission PendingIntent names this package, so its
        // broadcast still arrives here.
        m_instance.registerReceiver(m_UsbReceiver, usbFilter, Context.RECEIVER_NOT_EXPORTED);

        Log.d(TAG, "nrFoundDevices: " + m_usbManager.getDeviceList().size());

        // Seeds the queue with devices attached before the receiver existed, which gave it no
        // attach broadcast.
        refreshUsbQueueFromDeviceList();

        appStarted();

        // Opening the gate only here, after the receivers and the manager exist, is what lets
        // requestNextUsbPermission get past its first guard.
        m_usbGateReady = true;

        // Start the periodic settle scan (this will auto-request via the gate once we are resumed/focused)
        startUsbSettleScan();

        // Reads preferences through m_instance, so it must come after that is set.
        requestNotificationPermissionOnFirstStart();
        BleScanManager.onAppForeground(this);

        // Optional debug
        logUsbDevices("onCreate");

    }

    /**
     * Debug dump of all attached devices with ids in hex; unlike the queue, it also lists devices
     * that isUsableUsbDevice rejects.
     */
    private static void logUsbDevices(String tag) {
        if (m_usbManager == null) return;

        Log.d(TAG, tag + " size=" + m_usbManager.getDeviceList().size());

        for (UsbDevice d : m_usbManager.getDeviceList().values()) {
            if (d == null) continue;

            Log.d(TAG, tag


                        + " id=" + d.getDeviceId()
                        + " name=" + d.getDeviceName()
                        + " vid=0x" + Integer.toHexString(d.getVendorId())
                        + " pid=0x" + Integer.toHexString(d.getProductId()));
            }
        }

    /**
     * Application context set in onCreate, used by static helpers that do not need the activity
     * itself.
     */
    private static Context m_context;

    /**
     * True while at least one device is in the bonding state.
     */
    public static boolean bondingInProgress() {
        return !m_bondingDevices.isEmpty();
    }

    /**
     * Large and extra-large screens may rotate freely; all smaller ones are locked to portrait.
     */
    public void setAllowedScreenOrientations() {
        if (isScreenLarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Masks the size bits out of screenLayout and compares them with the large and xlarge
     * constants, so small, normal and undefined sizes return false.
     */
    public static boolean isScreenLarge() {
        int screenLayout = m_context.getResources().getConfiguration().screenLayout;
        int size = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == Configuration.SCREENLAYOUT_SIZE_LARGE || size == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * This activity's window, set in onCreate and read by getStatusBarHeight.
     */
    private static Window m_window;
    /**
     * Takes the top of the window's visible frame in pixels and divides it by xdpi/160 to scale
     * it. Example: a top of 96 px at an xdpi of 320 gives 96 / 2 = 48.
     */
    public static int getStatusBarHeight() {
        Rect rectangle= new Rect();
        DisplayMetrics myMetrics = m_context.getResources().getDisplayMetrics();
        m_window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        int statusBarHeight = Math.round(rectangle.top/(myMetrics.xdpi/DisplayMetrics.DENSITY_DEFAULT));

        return statusBarHeight;
    }
    
    /**
     * Returns true only when the caller should show its own rationale first; false means
     * everything is already granted, the request was deferred, or the system dialog was started.
     * The input is a comma-separated list, and the deferral test is a substring match, so any list
     * containing BLUETOOTH_SCAN waits while the first-start notification request is pending.
     * Results come back under BLUETOOTH_PERMISSION_REQUEST_CODE.
     */
    public static boolean explainOrRequestPermissions(String permissionsString, boolean skipRationaleExplanation) {
        String[] permissions = permissionsString.split(",");

        if (notificationPermissionRequestedOnFirstStart &&
                permissionsString.contains(Manifest.permission.BLUETOOTH_SCAN)) {
            Log.d(TAG, "Deferring Bluetooth permissions until notification request completes");
            return false;
        }

        boolean allChecked = true;
        for (String perm : permissions) {
            // Once one permission is missing, && skips the remaining checks; only the combined
            // value is used.
            allChecked = allChecked && (ContextCompat.checkSelfPermission(m_instance, perm) == PackageManager.PERMISSION_GRANTED);
        }

        if (allChecked) {
            // everything is granted
            return false;
        }

        boolean shouldShowRationale = false;
        // When skipRationaleExplanation is true the rationale loop is skipped and the system
        // dialog is requested directly.
        if (!skipRationaleExplanation) {
            for (String perm : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(m_instance, perm)) {
                    shouldShowRationale = true;
                    Log.d(TAG, "Should show rationale for permission " + perm);
                    break;
                }
            }
        }

        if (shouldShowRationale) {
            // The user has previously denied any of the permissions but has not denied them permanently
            // -> they should get a rationale
            return true;
        } else {
            Log.d(TAG, "Requesting permissions " + permissionsString);
            ActivityCompat.requestPermissions(m_instance, permissions, BLUETOOTH_PERMISSION_REQUEST_CODE);
            return false;
        }
    }

    public static boolean backgroundNotificationsEnabled() {
        return BleScanManager.backgroundNotificationsEnabled(m_instance);
    }

    public static void setBackgroundNotificationsEnabled(boolean enabled) {
        BleScanManager.setBackgroundNotificationsEnabled(m_instance, enabled);
    }

    /**
     * On API 33 and later, when the notification permission is missing, the system dialog is shown
     * and reconcileBackgroundWork runs later from onRequestPermissionsResult; in every other case
     * it runs at once.
     */
    public static void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !BleScanManager.notificationPermissionGranted(m_instance)) {
            ActivityCompat.requestPermissions(
                    m_instance,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_PERMISSION_REQUEST_CODE);
            return;
        }

        BleScanManager.reconcileBackgroundWork(m_instance);
    }

    /**
     * Returns without setting the flag on API levels below 33 or when the permission is already
     * granted. Otherwise the flag in the background_features preferences is written before asking,
     * so a dismissed dialog is not shown again on the next start while that preference is kept.
     */
    private static void requestNotificationPermissionOnFirstStart() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                BleScanManager.notificationPermissionGranted(m_instance)) {
            return;
        }

        final String key = "notification_permission_asked";
        SharedPreferences prefs = m_instance.getSharedPreferences(
                "background_features", Context.MODE_PRIVATE);

        if (prefs.getBoolean(key, false)) {
            return;
        }

        // Ask once, the first time we start the app.
        prefs.edit().putBoolean(key, true).apply();

        // Defer Bluetooth permission requests until this result is handled.
        notificationPermissionRequestedOnFirstStart = true;
        requestNotificationPermission();
    }

    /**
     * Uses m_instance, so it only works after onCreate.
     */
    public static boolean checkPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(m_instance, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * Location counts as on when either the GPS or the network provider is enabled; a provider
     * whose check throws counts as off.
     */
    public static boolean isLocationServiceEnabled() {
        LocationManager locationManager = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex){}

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex){}

        return gps_enabled || network_enabled;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
     * context rather than from an activity.
     */
    public static void openLocationSettings() {
        Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        gpsOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_context.startActivity(gpsOptionsIntent);
    }

    /**
     * Reads the DISPLAY_NAME column of the first row for a content URI; returns null when there is
     * no row or no such column.
     */
    private String getContentName(ContentResolver resolver, Uri uri){
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        String name = null;
        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if(nameIndex>=0){
            name = cursor.getString(nameIndex);
        }
        cursor.close();
        return name;
    }


    /**
     * Copies the stream into fileName in 1 KB chunks, closes it and returns the file's URI; when
     * the copy fails, the error is logged and null is returned.
     */
    private URI inputStreamToFile(InputStream inputStream, String fileName) {
        File destinationFile = new File(fileName);

        try (inputStream; OutputStream outputStream = new FileOutputStream(destinationFile)) {
            byte[] buffer = new byte[1024];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (Exception ex) {
            Log.e(TAG, "inputStreamToFile exception: " + ex.getMessage());
            return null;
        }

        return destinationFile.toURI();
    }


    /**
     * Copies a content URI into the app's files directory under its display name and passes the
     * copy's file URI to UrlHandler.openUri; nothing happens when no name can be read or the copy
     * fails.
     */
    public void processUri(String strUri) {
            ContentResolver contentResolver = getContentResolver();
            Uri uri = Uri.parse(strUri);
            String contentName = getContentName(contentResolver, uri);

            if (contentName != null) {
                try {
                    InputStream inputStream = contentResolver.openInputStream(uri);
                    // Keep only the file name so the copy stays inside the files directory
                    URI fileUri = inputStreamToFile(inputStream, getFilesDir() + "/" + new File(contentName).getName());

                    // Process the URI here
                    if (fileUri != null) UrlHandler.openUri(fileUri.toString());

                } catch (FileNotFoundException ex) {
                    Log.e(TAG, "FileNotFoundException exception: " + ex.getMessage());
                }
            }
    }

    /**
     * Handles ACTION_VIEW intents.
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Custom-scheme and web links go to openCustomUrl, content URIs are first copied to a
        // local file, and file URIs are passed on as they are. The intent is always handed to
        // QtActivity afterwards, whatever its action.
        if(Intent.ACTION_VIEW.equals(intent.getAction())) {
            final Uri uri = intent.getData();
            Log.d(TAG, "Received ACTION_VIEW uri:" + uri.toString());

            String scheme = intent.getScheme();

            if (scheme.equals("victron-connect") || scheme.equals("http") || scheme.equals("https")) {
                UrlHandler.openCustomUrl(uri.toString());
            }

            if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                processUri(uri.toString());
            }
            else if(ContentResolver.SCHEME_FILE.equals(scheme)) {
                UrlHandler.openUri(uri.toString());
            }
        }
        super.onNewIntent(intent);
    }

    /**
     * Takes the MIME type from the file extension and opens the file through the FileProvider
     * authority "<package>.share", granting the viewer read access; if the URI cannot be built,
     * the error is logged and nothing is opened.
     */
    public void openFile(String path) {
        File newFile = new File(path);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(newFile.getName()));
        if (type == null) {
            type = "application/octet-stream";
        }
        Uri contentUri = null;
        try {
            contentUri = FileProvider.getUriForFile(m_context, m_context.getPackageName() + ".share", newFile);
        }
        catch (Exception e){
            Log.e(TAG, "Exception: " + e.getMessage());
            return;
        }

        Intent myIntent = new Intent(Intent.ACTION_VIEW);

        myIntent.setDataAndType(contentUri, type);
        myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        m_instance.startActivity(myIntent);
    }

    /**
     * Same type and URI lookup as openFile, sent as ACTION_SEND with the URI in EXTRA_STREAM.
     */
    public void shareFile(String path) {
        File newFile = new File(path);

        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(newFile.getName()));
        if (type == null) {
            type = "application/octet-stream";
        }
        Intent myIntent = new Intent(android.content.Intent.ACTION_SEND);
        myIntent.setType(type);
        Uri contentUri = null;
        try {
            contentUri = FileProvider.getUriForFile(m_context, m_context.getPackageName() + ".share", newFile);
        }
        catch (Exception e){
            Log.e(TAG, "Exception: " + e.getMessage());
            return;
        }
        myIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

        m_instance.startActivity(myIntent);
    }

    public void shareText(String strText) {
        Intent myIntent = new Intent();
        myIntent.setAction(Intent.ACTION_SEND);

        myIntent.putExtra(Intent.EXTRA_TEXT, strText);
        myIntent.setType("text/plain");
        m_instance.startActivity(myIntent);
    }

    /**
     * With hide true, the immersive, stable, fullscreen and hide-navigation bits are cleared.
     * Otherwise each bit is toggled with XOR, so two calls with false bring the flags back to
     * where they started.
     */
    public void setStatusBarVisibility(boolean hide) {

        View decorView = getWindow().getDecorView();
        ActionBar actionBar = getActionBar();

        int uiOptions = decorView.getSystemUiVisibility();
        if (hide) {
            uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            uiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            uiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        } else {
            uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            uiOptions ^= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Kept so the insets listener knows whether it should re-hide bars that have appeared.
     */
    private static boolean m_fullScreen = false;

    /**
     * Hiding also installs the insets listener. Showing does not remove it, but once m_fullScreen
     * is false the listener only cancels pending hides.
     */
    public void setFullScreenBars(boolean hide) {
        Window window = getWindow();
        m_fullScreen = hide;

        WindowInsetsControllerCompat controller =
                new WindowInsetsControllerCompat(window, window.getDecorView());

        if (hide) {
            hideSystemBars(controller);
            setupAutoHide();
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    /**
     * Whenever the insets change and the navigation bar is visible in full-screen mode, the bars
     * are hidden again after 2 s. Removing the callback first restarts the delay instead of
     * stacking several hides.
     */
    private void setupAutoHide() {
        ViewCompat.setOnApplyWindowInsetsListener(
                getWindow().getDecorView(),
                (view, insets) -> {
                    boolean bottomVisible =
                            insets.isVisible(WindowInsetsCompat.Type.navigationBars());

                    if (bottomVisible && m_fullScreen) {
                        hideHandler.removeCallbacks(hideRunnable);
                        hideHandler.postDelayed(hideRunnable, 2000);
                    } else {
                        hideHandler.removeCallbacks(hideRunnable);
                    }
                    return insets;
                });
    }

    private final Runnable hideRunnable = () ->
            hideSystemBars(new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView()));

    /**
     * The behavior is set before hiding, so an edge swipe shows the bars only for a moment.
     */
    private static void hideSystemBars(WindowInsetsControllerCompat controller) {
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * The flag change happens in the wake receiver rather than here; that receiver runs on the
     * main thread.
     */
    public void turnFlags(boolean turnOn) {
        if (turnOn) {
            // Send a broadcast to keep the screen on
            Intent wakeIntent = new Intent(KEEP_SCREEN_ON);
            m_instance.sendBroadcast(wakeIntent);
        } else {
            // Send a broadcast to clear the flag
            Intent wakeIntent = new Intent(KEEP_SCREEN_ON_CLEAR);
            m_instance.sendBroadcast(wakeIntent);
        }
    }

    /**
     * Called once the Qt UI is ready: removes the splash overlay and clears the
     * light-navigation-bar appearance bit.
     */
    public void qtFinishedLoading() {
        splashOverlay.setVisibility(View.GONE);
        WindowInsetsController controller = getWindow().getInsetsController();
        if (controller != null) {
            // This is the syntax for Android 11+ (API 30+)
            controller.setSystemBarsAppearance(
                    0, // 0 means "no light navigation bar"
                    android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            );
        }

    }


    /**
     * Implemented in native code through JNI; bondingInProgressChanged is called from the bond
     * receiver.
     */
    private native static void bondingInProgressChanged();
    private native static void appInBackground();
    private native static void appInForeground();

    /**
     * Returns false when the device has no Bluetooth adapter.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
        Log.d(TAG, "PlaftormHelperJava isBluetoothEnabled : " + (bAdapter != null && bAdapter.isEnabled()));
    
        if (bAdapter != null) {
            return bAdapter.isEnabled();
        } else {
            return false;
        }
    }

    /**
     * Starts the system request to turn Bluetooth on rather than a settings screen.
     */
    public static void openBluetoothSettings(Context context) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        context.startActivity(intent);
    }

    /**
     * Opens this app's details page in the system settings; if it cannot be started, the stack
     * trace is printed and nothing else happens.
     */
    public static void openAppPermissions(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * finishAffinity closes this task's activities, then System.exit ends the process.
     */
    public void quitApp() {
        try {
            // close your application
            finishAffinity();

            // close it by force process kill
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call registers a new receiver and replaces the stored callback, so receivers from
     * earlier calls also run the latest callback.
     */
    public static void subscribeToBluetoothStateChanges(Context context, Object callbackBTStateChanged) {
        callbackBTState = callbackBTStateChanged;

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBluetoothStateChanged(context, intent);
            }
        };

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    /**
     * On API 31 and later it listens for scan-mode and connection-state changes, on older versions
     * for location provider changes. None of these is a permission broadcast, so the callback runs
     * on those events and, through notifyBluetoothPermissionChanged, on every resume and
     * permission result.
     */
    public static void subscribeToBluetoothPermissionChanges(Context context, Object callbackBTPermissionsChanged) {
        callbackBTPermissions = callbackBTPermissionsChanged;

        IntentFilter filter = new IntentFilter();
    
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Log.d(TAG, "Subscribe to BLUETOOTH_SCAN y BLUETOOTH_CONNECT");
            filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        } else {
            Log.d(TAG, "Subscribe to ACCESS_FINE_LOCATION");
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }
    
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "subscribeToBluetoothPermissionChanges onReceive called");
                onBluetoothPermissionChanged(context, intent);
            }
        };
    
        context.registerReceiver(receiver, filter);
    }



    /**
     * The current state is recorded after registering, so the first broadcast runs the callback
     * only if the state really differs.
     */
    public static void subscribeToLocationStateChanges(Context context, Object callbackLocationChanged) {
        callbackLocationState = callbackLocationChanged;

        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onLocationStateChanged(context, intent);
            }
        };

        context.registerReceiver(receiver, filter);
        // Initialize last location state
        lastLocationState = isLocationEnabled(context);
    }
    

    /**
     * Same provider test as isLocationServiceEnabled, but on the given context and with errors
     * logged.
     */
    private static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            Log.e(TAG, "Error checking GPS provider", ex);
        }

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            Log.e(TAG, "Error checking Network provider", ex);
        }

        return gps_enabled || network_enabled;
    }

    /**
     * Logs the new adapter state and runs the callback on every state change, including the
     * turning-on and turning-off steps.
     */
    private static void onBluetoothStateChanged(Context context, Intent intent) {
        String action = intent.getAction();
    
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    Log.d(TAG, "Bluetooth is off");
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.d(TAG, "Bluetooth is turning off");
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.d(TAG, "Bluetooth is on");
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.d(TAG, "Bluetooth is turning on");
                    break;
            } 
            if (callbackBTState instanceof Runnable) {
                ((Runnable) callbackBTState).run();
            }
        }
    }
    
    /**
     * allGranted is only logged; the callback runs whatever its value.
     */
    private static void onBluetoothPermissionChanged(Context context, Intent intent) {
        boolean allGranted = false;
    
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            allGranted = context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                     context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        } else {
            allGranted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    
        Log.d(TAG, "Bluetooth permission change detected, all permissions granted: " + allGranted);
        notifyBluetoothPermissionChanged();
    }

    private static void notifyBluetoothPermissionChanged() {
        if (callbackBTPermissions instanceof Runnable) {
            ((Runnable) callbackBTPermissions).run();
        }
    }


    /**
     * A provider change can leave the combined state as it was, for example GPS turning off while
     * the network provider stays on; such broadcasts are ignored.
     */
    private static void onLocationStateChanged(Context context, Intent intent) {
        boolean currentLocationState = isLocationEnabled(context);
        if (currentLocationState != lastLocationState) {
            Log.d(TAG, "Location state changed to " + currentLocationState);
            if (callbackLocationState instanceof Runnable) {
                ((Runnable) callbackLocationState).run();
            }
            lastLocationState = currentLocationState;
        }
    }

    /**
     * Sends a non-empty message for one device as an explicit broadcast within this app, carrying
     * device_id and device_json; an empty string or "{}" is dropped.
     */
    public static void instantReadoutDeviceChanged(Context context, String id, String message) {

        if (message.equals("{}") || message.isEmpty()) {
            return;
        }

        // Create the device-updated intent
        Intent intent = new Intent(SharedStorage.ACTION_DEVICE_UPDATED);

        // Set the package name to your app's package name to make it explicit
        intent.setPackage(context.getApplicationContext().getPackageName());

        intent.putExtra(SharedStorage.EXTRA_DEVICE_ID, id);
        intent.putExtra(SharedStorage.EXTRA_DEVICE_JSON, message);

        // Send explicit broadcast
        context.getApplicationContext().sendBroadcast(intent);
    }
}
