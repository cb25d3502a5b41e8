/*
 * A WorkManager job that keeps PlatformHelperService bound for up to 35 seconds and then asks
 * BleScanManager to schedule the next tick. It skips all of this when
 * BleScanManager.shouldRunBackgroundWork is false or the app is in the foreground. Every path past
 * those checks ends in scheduleTick, whether binding succeeded, failed or was interrupted, so the
 * cycle continues.
 */
package com.galtebex.victronconnect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class StartPlatformServiceWorker extends Worker {
    private final Context applicationContext;
    private ServiceConnection serviceConnection;
    /**
     * Counted down only by onServiceDisconnected, so the wait loop ends early when the service
     * drops the connection; otherwise the deadline or a stop ends it.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    private static final int NOTIFICATION_ID = 101;
    private static String TAG = "[PlatformServiceWorker]";

    public StartPlatformServiceWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params); this.applicationContext = context.getApplicationContext(); }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        if (!BleScanManager.shouldRunBackgroundWork(applicationContext)) {
            Log.d(TAG, "No enabled notifications or widgets; skipping service start");
            // With nothing to refresh, the background schedule is reconciled instead of binding
            // the service.
            BleScanManager.reconcileBackgroundWork(applicationContext);
            return Result.success();
        }

        if (BleScanManager.isAppInForeground()) {
            Log.d(TAG, "App in foreground; skipping readout service start");
            return Result.success();
        }
        BleScanManager.clearPersistedForeground(applicationContext);
        Log.d(TAG, "Worker started. Waiting for service logic to complete...");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "Service connected. Executing logic.");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.e(TAG, "Service disconnected unexpectedly.");
                latch.countDown();
            }
        };
        Intent serviceIntent = new Intent(applicationContext, PlatformHelperService.class);
        // BIND_AUTO_CREATE creates the service if needed and keeps it alive while bound.
        // onServiceConnected only logs, so the work itself happens in the service during the
        // binding.
        boolean bound = applicationContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            Log.e(TAG, "Failed to bind to service.");
            BleScanManager.scheduleTick(applicationContext);
            return Result.failure();
        }
        try {
            // Polls in 250 ms slices, at most about 140 within the 35,000 ms deadline. This means
            // a WorkManager stop or the app coming to the foreground is noticed within a quarter
            // second.
            long deadline = System.currentTimeMillis() + 35_000L;
            while (System.currentTimeMillis() < deadline) {
                if (latch.await(250L, TimeUnit.MILLISECONDS)) break;
                if (isStopped() || BleScanManager.isAppInForeground()) {
                    Log.d(TAG, "Ending readout early (app foreground or cancelled)");
                    break;
                }
            }
            applicationContext.unbindService(serviceConnection);
            BleScanManager.scheduleTick(applicationContext);
            return Result.success();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before unbinding and rescheduling, then reports failure.
            Thread.currentThread().interrupt();
            applicationContext.unbindService(serviceConnection);
            BleScanManager.scheduleTick(applicationContext);
            return Result.failure();
        }
    }

    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        // Used when the work runs in the foreground. TAG doubles as the notification channel id,
        // and minimum priority keeps the notice low.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, TAG)
                .setContentTitle("Refreshing data...")
                .setSmallIcon(android.R.drawable.ic_popup_sync)
                .setPriority(NotificationCompat.PRIORITY_MIN);
        return new ForegroundInfo(NOTIFICATION_ID, builder.build());
    }
}
