/*
 * Keeps a low-power background BLE scan and a chain of readout jobs going while the app is in the
 * background and either background notifications are on or a home-screen widget exists, and stops
 * the scan, alarms and jobs otherwise. Going to the background arms a one-minute alarm whose
 * broadcast reconciles and starts the scan; coming back cancels that alarm and stops all
 * background work. Scan matches, alarms, screen and Bluetooth broadcasts all reach the nested
 * receiver, which re-checks the should-run condition before it dispatches. Readouts run as unique
 * WorkManager jobs, throttled by the static timestamps lastReadout and lastSeen, while a periodic
 * job and an eight-minute restart alarm keep the scan alive.
 */
package com.galtebex.victronconnect;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BleScanManager {

    private static String TAG = "[BleScanManager]";
    private static final String PREFS = "background_features";
    private static final String NOTIFICATIONS_ENABLED = "notifications_enabled";
    private static final String FOREGROUND_MARKER = "app_in_foreground";
    /**
     * Time between going to the background and the delayed start; the alarm window adds up to
     * another 15 s, so the start lands 60 to 75 s later.
     */
    private static final long BACKGROUND_START_DELAY = 60_000L;
    private static final String ACTION_START_BACKGROUND_WORK =
            "com.galtebex.victronconnect.START_BACKGROUND_WORK";
    private static final String EXTRA_CALLBACK_TYPE = "android.bluetooth.le.extra.CALLBACK_TYPE";
    private static final String EXTRA_SCAN_RESULT = "android.bluetooth.le.extra.SCAN_RESULT";
    public static final String ACTION_BLE_SCAN = "com.galtebex.victronconnect.BLE_SCAN";
    public static final String ACTION_START_READOUT = "com.galtebex.victronconnect.START_READOUT";
    public static final String ACTION_START_SCHEDULED_READOUT = "com.galtebex.victronconnect.START_SCHEDULED_READOUT";
    private static final String ACTION_RESTART_BLE_SCAN =
            "com.galtebex.victronconnect.RESTART_BLE_SCAN";
    /**
     * Readout cadence while products were matched recently; READOUT_INTERVAL_MIN below is the
     * throttle in onScanMatch, and the products count as gone once SCAN_NEARBY_TIMEOUT passes
     * without a match. The int products such as 5 * 60 * 1000 = 300000 fit easily before widening
     * to long.
     */
    private static long READOUT_INTERVAL_NEARBY = 5 * 60 * 1000;
    private static long READOUT_INTERVAL_MIN = 5 * 60 * 1000;
    private static long READOUT_INTERVAL_DEFAULT = 15 * 60 * 1000;
    /**
     * Floor that scheduleNextReadout applies to any delay while the screen is not interactive.
     */
    private static long READOUT_INTERVAL_SCREEN_OFF = 10 * 60 * 1000;
    private static long SCAN_NEARBY_TIMEOUT = 5 * 60 * 1000;

    /**
     * Process-local state that resets to 0 and false when the process restarts; with lastReadout
     * at 0, now minus 0 exceeds every interval, so the first match after a restart triggers a
     * readout at once.
     */
    private static long lastSeen = 0;
    private static long lastReadout = 0;
    private static boolean nearbyProducts = false;

    /**
     * This one instance is what registerBleStateReceiver registers and unregisterBleStateReceiver
     * removes, so both must use this field; the same class also receives the explicit
     * PendingIntent broadcasts.
     */
    private static BleScanReceiver mBluetoothReceiver = new BleScanReceiver();
    /**
     * Guards against registering twice and against unregistering a receiver that isn't registered,
     * which would throw; ACTION_START_READOUT also reads it as a sign that setup already ran.
     */
    private static boolean isStateReceiverRegistered = false;
    /**
     * The in-memory flag is lost with the process, while the marker file from setForegroundMarker
     * survives a restart and is what isAppInForeground(Context) reads.
     */
    private static volatile boolean appInForeground = false;
    /**
     * True only after startScan returned 0, so repeated ensure calls don't issue a second
     * startScan for the same PendingIntent; stopBleScan and a Bluetooth-off broadcast clear it.
     */
    private static volatile boolean bgScanRunning = false;

    private static File foregroundMarker(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), FOREGROUND_MARKER);
    }

    public static boolean isAppInForeground() {
        return appInForeground;
    }

    public static boolean isAppInForeground(Context context) {
        return foregroundMarker(context).exists();
    }

    /**
     * createNewFile just returns false when the file already exists; an IOException is only
     * logged, leaving the file-based check reporting background while the in-memory flag says
     * foreground.
     */
    private static void setForegroundMarker(Context context, boolean foreground) {
        File marker = foregroundMarker(context);
        if (foreground) {
            try {
                marker.createNewFile();
            } catch (IOException e) {
                Log.w(TAG, "cannot write foreground marker", e);
            }
        } else {
            // The delete result is ignored because a missing file already means background.
            marker.delete();
        }
    }

    public static void clearPersistedForeground(Context context) {
        setForegroundMarker(context, false);
    }

    public static boolean notificationPermissionGranted(Context context) {
        // Before Android 13 notifications need no runtime permission, so they count as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    public static boolean backgroundNotificationsEnabled(Context context) {
        // The preference defaults to true, so notifications count as enabled unless turned off,
        // but the permission must also be granted.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(NOTIFICATIONS_ENABLED, true) &&
                notificationPermissionGranted(context);
    }

    public static void setBackgroundNotificationsEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(NOTIFICATIONS_ENABLED, enabled)
                .apply();
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the reconcile below already sees the new value.
        reconcileBackgroundWork(context);
    }

    public static boolean hasActiveWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        return manager.getAppWidgetIds(
                new ComponentName(context, VictronConnectWidgetProvider.class)).length > 0;
    }

    public static boolean shouldRunBackgroundWork(Context context) {
        return backgroundNotificationsEnabled(context) || hasActiveWidgets(context);
    }

    /**
     * The application context keeps the receivers, alarms and work from being tied to a
     * short-lived component.
     */
    public static void reconcileBackgroundWork(Context context) {
        final Context appContext = context.getApplicationContext();
        if (shouldRunBackgroundWork(appContext)) {
            ensureBleScanRunning(appContext);
            return;
        }

        stopBackgroundWork(appContext);
    }

    public static void onAppForeground(Context context) {
        // The flag is set before stopping work so that an ensureBleScanRunning running at the same
        // time returns early instead of restarting the scan.
        appInForeground = true;
        setForegroundMarker(context, true);
        // Cancels a pending delayed start, so a return within about a minute of leaving never
        // starts background work.
        cancelDelayedBackgroundStart(context.getApplicationContext());
        stopBackgroundWork(context.getApplicationContext());
    }

    public static void onAppBackground(Context context) {
        appInForeground = false;
        setForegroundMarker(context, false);
        scheduleDelayedBackgroundStart(context.getApplicationContext());
    }

    private static void scheduleDelayedBackgroundStart(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = delayedBackgroundStartIntent(context);
        // RTC does not wake the device; if it is asleep the alarm is delivered at the next
        // wake-up.
        alarmManager.setWindow(AlarmManager.RTC,
                System.currentTimeMillis() + BACKGROUND_START_DELAY,
                15_000L,
                pendingIntent);
        Log.d(TAG, "Scheduled delayed background start in ~60s");
    }

    private static void cancelDelayedBackgroundStart(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(delayedBackgroundStartIntent(context));
    }

    private static PendingIntent delayedBackgroundStartIntent(Context context) {
        Intent intent = new Intent(context, BleScanReceiver.class)
                .setAction(ACTION_START_BACKGROUND_WORK);
        // Request code 88 plus the action identify this PendingIntent, so scheduling again
        // replaces the earlier alarm and cancel must rebuild the same intent to match it.
        return PendingIntent.getBroadcast(context, 88, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Same decision as reconcileBackgroundWork, except the widgets being deleted are left out of
     * the count.
     */
    public static void reconcileAfterWidgetsDeleted(Context context, int[] deletedWidgetIds) {
        Context appContext = context.getApplicationContext();
        if (backgroundNotificationsEnabled(appContext) ||
                hasActiveWidgetsExcluding(appContext, deletedWidgetIds)) {
            ensureBleScanRunning(appContext);
        } else {
            stopBackgroundWork(appContext);
        }
    }

    /**
     * Only the notification setting decides here; widgets are not consulted at all.
     */
    public static void reconcileWithoutWidgets(Context context) {
        Context appContext = context.getApplicationContext();
        if (backgroundNotificationsEnabled(appContext)) {
            ensureBleScanRunning(appContext);
        } else {
            stopBackgroundWork(appContext);
        }
    }

    /**
     * Returns true on the first widget id not in the deleted list. Example: widgets {3, 5} and
     * deleted {3} gives true through 5; deleted {3, 5} or no widgets gives false.
     */
    private static boolean hasActiveWidgetsExcluding(Context context, int[] deletedWidgetIds) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] widgetIds = manager.getAppWidgetIds(
                new ComponentName(context, VictronConnectWidgetProvider.class));
        for (int widgetId : widgetIds) {
            boolean deleted = false;
            for (int deletedWidgetId : deletedWidgetIds) {
                if (widgetId == deletedWidgetId) {
                    deleted = true;
                    break;
                }
            }
            if (!deleted) {
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves the delayed-start alarm and the foreground flag untouched; unregistering the state
     * receiver last also ends the screen and Bluetooth callbacks.
     */
    private static void stopBackgroundWork(Context context) {
        Log.d(TAG, "Stopping background work");
        stopBleScan(context);
        cancelScheduledReadout(context);
        cancelScanRestartAlarm(context);
        stopRepeatingWork(context);
        WorkManager.getInstance(context).cancelUniqueWork("vc_instantreadout");
        unregisterBleStateReceiver(context);
    }

    /**
     * Idempotent entry point that many paths call to bring the scan, its restart alarm, its state
     * receiver and the periodic work back up.
     */
    public static void ensureBleScanRunning(Context context) {
        Context appContext = context.getApplicationContext();
        // Only the in-memory flag is checked, so after a process restart this proceeds even if the
        // marker file is present.
        if (appInForeground) {
            return;
        }
        if (!shouldRunBackgroundWork(appContext)) {
            // With nothing left to serve, reconcile goes on to stopBackgroundWork, so there is no
            // loop back into this method.
            reconcileBackgroundWork(appContext);
            return;
        }
        Log.d(TAG, "Registering pending intent");
        Handler mHandler = new Handler(Looper.getMainLooper());
        // Registration runs later on the main thread, so isStateReceiverRegistered may still be
        // false just after this method returns.
        mHandler.post(() -> {
            registerBleStateReceiver(appContext);
        });

        // Re-arming on each call replaces the previous alarm, pushing the restart about 8 minutes
        // past the latest call.
        scheduleScanRestartAlarm(appContext);

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The receiver and restart alarm are already set, so a later STATE_ON broadcast calls this
        // method again and starts the scan; periodic work is not enqueued on this path.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "Bluetooth adapter null or disabled, cannot start scan");
            return;
        }

        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        if (bgScanRunning) {
            // A background scan is already registered; don't issue another startScan.
            Log.d(TAG, "Background scan already running, not re-issuing startScan");
            // The periodic work uses KEEP, so enqueueing it again here does not reset its
            // schedule.
            createRepeatingWork(appContext);
            return;
        }
        PendingIntent pi = getBleScanPendingIntent(appContext);
        List<ScanFilter> filters = buildFilters();
        ScanSettings settings = buildSettings();
        try {
            // A non-zero status means the system refused the scan without throwing.
            bgScanRunning = scanner.startScan(filters, settings, pi) == 0;
            Log.d(TAG, "Starting scan");
        } catch (Exception e) {
            e.printStackTrace();
        }
        createRepeatingWork(appContext);
    }

    /**
     * Synchronized on the class, which only serializes it with other scheduleTick calls, since the
     * other static methods are not synchronized.
     */
    public synchronized static void scheduleTick(Context context) {
        if (!shouldRunBackgroundWork(context)) {
            reconcileBackgroundWork(context);
            return;
        }

        ensureBleScanRunning(context);
    }

    private static void stopBleScan(Context context) {
        Log.d(TAG, "Stopping BLE background scan");
        // Cleared before any early return, so the next ensureBleScanRunning issues a fresh
        // startScan even when cleanup is skipped.
        bgScanRunning = false;
        // On Android 12 and later stopScan without BLUETOOTH_SCAN throws a SecurityException, so
        // the cleanup is skipped instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(
                        context, Manifest.permission.BLUETOOTH_SCAN) !=
                        PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Bluetooth scan permission is unavailable; skipping scan cleanup");
            return;
        }

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return;
        }

        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }

        // The PendingIntent must match the one given to startScan (request code 77,
        // ACTION_BLE_SCAN) for the system to find and stop that scan.
        PendingIntent pi = getBleScanPendingIntent(context.getApplicationContext());
        try {
            scanner.stopScan(pi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void restartBleScan(Context context) {
        Log.d(TAG, "Restarting BLE background scan");
        stopBleScan(context);
        // Because stopBleScan cleared bgScanRunning, this always issues a new startScan when
        // Bluetooth is on.
        ensureBleScanRunning(context);
    }

    private static void scheduleScanRestartAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 99 with ACTION_RESTART_BLE_SCAN must match cancelScanRestartAlarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                99,
                new Intent(context, BleScanReceiver.class)
                        .setAction(ACTION_RESTART_BLE_SCAN),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        alarmManager.setWindow(
                isInteractive(context) ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC,
                System.currentTimeMillis() + 8 * 60 * 1000,
                30 * 1000,
                pendingIntent);

        Log.d(TAG, "Next scan restart window: ~8m");
    }

    private static boolean isInteractive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }

    private static void cancelScanRestartAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getBroadcast(
                context,
                99,
                new Intent(context, BleScanReceiver.class)
                        .setAction(ACTION_RESTART_BLE_SCAN),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Screen on and off broadcasts reach only receivers registered at runtime, which is why this
     * receiver is registered here instead of relying on the explicit intents.
     */
    private static void registerBleStateReceiver(Context context) {
        final Context appContext = context.getApplicationContext();
        if (isStateReceiverRegistered) {
            Log.d(TAG, "BLE Adapter state changed already registered");
            return;
        }
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        // On Android 14 and later the exported flag is passed explicitly to registerReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            appContext.registerReceiver(mBluetoothReceiver,
                    filter,
                    Context.RECEIVER_EXPORTED);
        } else {
            appContext.registerReceiver(mBluetoothReceiver, filter);
        }
        isStateReceiverRegistered = true;
        Log.d(TAG, "Registered ACTION_STATE_CHANGED receiver.");
    }

    private static void unregisterBleStateReceiver(Context context) {
        context = context.getApplicationContext();
        // Checking the flag first avoids the exception unregisterReceiver throws for a receiver
        // that isn't registered.
        if (isStateReceiverRegistered) {
            context.unregisterReceiver(mBluetoothReceiver);
            isStateReceiverRegistered = false;
            Log.d(TAG, "Unregistered ACTION_STATE_CHANGED receiver.");
        }
    }

    private static void createRepeatingWork(Context context) {
        // 15 minutes is the smallest interval WorkManager allows for periodic work; the job acts
        // as a keep-alive next to the alarms.
        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(
                        StartPlatformServiceWorker.class,
                        15,
                        TimeUnit.MINUTES)
                        .addTag("vc_ir_rep_req")
                        .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "vc_ir_periodic_work",
                ExistingPeriodicWorkPolicy.KEEP,
                request);
    }

    private static void stopRepeatingWork(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork("vc_ir_periodic_work");
    }

    /**
     * Request code 77 and ACTION_BLE_SCAN make this the same PendingIntent in startScan and
     * stopScan.
     */
    private static PendingIntent getBleScanPendingIntent(Context context) {
        Intent intent = new Intent(context, BleScanReceiver.class);
        intent.setAction(ACTION_BLE_SCAN);
        return PendingIntent.getBroadcast(
                context,
                77,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * The system delivers only advertisements carrying manufacturer data for id 737 that pass the
     * given data and mask compare, so unrelated devices never wake the app.
     */
    private static List<ScanFilter> buildFilters() {
        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setManufacturerData(737,
              new byte[] { 16 },
                                   new byte[] { -2 } );
        return Collections.singletonList(builder.build());
    }

    private static ScanSettings buildSettings() {
        // Low-power mode with a 10 s report delay batches results, so the receiver wakes for
        // groups of matches rather than each advertisement.
        return new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setReportDelay(10_000) // 10 seconds
                .setMatchMode(ScanSettings.MATCH_MODE_STICKY)
                .build();
    }

    /**
     * Request code 0 with ACTION_START_SCHEDULED_READOUT makes each call replace the pending
     * alarm, so at most one scheduled readout is waiting.
     */
    public static void scheduleNextReadout(Context context, long delay) {
        if (!shouldRunBackgroundWork(context)) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, BleScanReceiver.class);
        intent.setAction(ACTION_START_SCHEDULED_READOUT);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        if (!isInteractive(context)) {
            // Example: screen off and delay 5 min gives max(300000, 600000), so the readout comes
            // in 10 min; a 15 min delay is left as is.
            delay = Math.max(delay, READOUT_INTERVAL_SCREEN_OFF);
        }

        long schedule = System.currentTimeMillis() + delay;

        Log.d(TAG, "Scheduling next readout in: " + delay);
        // setAndAllowWhileIdle may fire in Doze, though the system can still defer it.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, schedule, pendingIntent);
    }

    public static void cancelScheduledReadout(Context context) {
        Log.d(TAG, "cancelScheduledReadout");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, BleScanReceiver.class);
        intent.setAction(ACTION_START_SCHEDULED_READOUT);
        // The intent, request code and flags mirror scheduleNextReadout so cancel matches the same
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Records the sighting, switches to the nearby cadence on the first match since products were
     * marked gone, and starts a readout unless one began within READOUT_INTERVAL_MIN. Example:
     * last readout 3 min ago gives 180000 < 300000, so it is skipped.
     */
    public static void onScanMatch(Context context) {
        if (!shouldRunBackgroundWork(context)) {
            return;
        }
        long t = System.currentTimeMillis();
        long diff = t - lastReadout;
        lastSeen = t;

        // The nearby alarm is set only on the transition, so a stream of matches doesn't keep
        // pushing the scheduled readout later.
        if (!nearbyProducts) {
            nearbyProducts = true;

            scheduleNextReadout(context, READOUT_INTERVAL_NEARBY);
        }

        if (diff >= READOUT_INTERVAL_MIN) {
            Log.d(TAG, "onScanMatch: Triggering readout");
            triggerReadout(context);
        } else {
            Log.d(TAG, "onScanMatch: Last readout is quite recent, skip triggering");
        }
    }

    public static void triggerReadout(Context context) {
        if (!shouldRunBackgroundWork(context)) {
            return;
        }
        if (appInForeground) {
            Log.d(TAG, "App in foreground; skipping readout");
            return;
        }
        Log.d(TAG, "Triggering instant readout service");

        // KEEP drops this request while an earlier readout job is still queued or running;
        // lastReadout is updated either way, so the throttle counts from this attempt.
        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(StartPlatformServiceWorker.class)
                 .build();
        Context appContext = context.getApplicationContext();
        WorkManager.getInstance(appContext).enqueueUniqueWork("vc_instantreadout", ExistingWorkPolicy.KEEP, request);

        lastReadout = System.currentTimeMillis();
    }

    public static class BleScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "Received broadcast: " + action);
            // Each broadcast first re-checks the need for background work; if none remains,
            // everything is torn down and the action is ignored.
            if (!shouldRunBackgroundWork(context)) {
                reconcileBackgroundWork(context);
                return;
            }

            if (ACTION_START_BACKGROUND_WORK.equals(action)) {
                // The delayed-start alarm from onAppBackground ends up here, where reconcile
                // starts the scan.
                reconcileBackgroundWork(context);
                return;
            }
            if (ACTION_BLE_SCAN.equals(action)) {
                handleBleScanIntent(context, intent);
            } else if (ACTION_START_READOUT.equals(action)) {
                // if already registered, avoid re-ensuring
                if (!isStateReceiverRegistered) {
                    ensureBleScanRunning(context);
                }
                triggerReadout(context);
            } else if (ACTION_START_SCHEDULED_READOUT.equals(action)) {
                handleScheduledReadout(context);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                handleBluetoothStateChange(context, intent);
            } else if (ACTION_RESTART_BLE_SCAN.equals(action)) {
                Log.w(TAG, "Trying to keep BLE scan alive...");
                // The restart path re-arms the restart alarm through ensureBleScanRunning, which
                // keeps the 8-minute chain going; in the foreground the chain ends here.
                if (!appInForeground)
                    restartBleScan(context);

            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // Screen on runs a readout right away, without the onScanMatch throttle, and moves
                // to the nearby cadence; the restart alarm is re-armed as a wake-up alarm since
                // the screen is now interactive.
                triggerReadout(context);
                scheduleNextReadout(context, READOUT_INTERVAL_NEARBY);
                scheduleScanRestartAlarm(context);

            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Screen off moves to the default cadence, and the restart alarm is re-armed as a
                // non-wake-up alarm.
                scheduleNextReadout(context, READOUT_INTERVAL_DEFAULT);
                scheduleScanRestartAlarm(context);
            }
        }

        private void handleBluetoothStateChange(Context context, Intent intent) {
            // A missing extra gives BluetoothAdapter.ERROR, which matches neither branch, so
            // nothing changes.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // TURNING_OFF is treated like OFF. Only the flag is cleared, with no stopScan call, so
            // the STATE_ON branch issues a new startScan; the receiver and restart alarm stay in
            // place.
            if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                Log.d(TAG, "Bluetooth turned OFF. Stopping periodic checks.");
                cancelScheduledReadout(context);

                // Stop periodic work if active
                WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork("vc_ir_periodic_work");
                bgScanRunning = false;
            } else if (state == BluetoothAdapter.STATE_ON) {
                Log.d(TAG, "Bluetooth turned ON. Restarting scan.");
                ensureBleScanRunning(context);
            }
        }

        private void handleBleScanIntent(Context context, Intent intent) {
            BleScanManager.onScanMatch(context);
        }

        /**
         * Unlike onScanMatch, this always triggers a readout, then picks the next interval by time
         * since the last match. Example: last match 7 min ago gives 420000 ≥ 300000, so products
         * count as gone, the next readout comes in 15 min and scheduleTick re-ensures the scan; 2
         * min ago keeps the 5 min cadence.
         */
        private void handleScheduledReadout(Context context) {
            long t = System.currentTimeMillis();
            long diff = t - lastSeen;
            triggerReadout(context);

            if (diff >= SCAN_NEARBY_TIMEOUT) {
                nearbyProducts = false;
                scheduleNextReadout(context, READOUT_INTERVAL_DEFAULT);
                scheduleTick(context);
            } else {
                scheduleNextReadout(context, READOUT_INTERVAL_NEARBY);
            }
        }
    }

}
