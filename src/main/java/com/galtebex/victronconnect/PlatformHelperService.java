/*
 * Hosts the Qt-based native app as an Android service and exposes static wrappers through which
 * Java code such as the car screens calls native code. Until appLoadCompleted sets the ready flag,
 * each wrapper returns a placeholder ("{}" or an empty string) or does nothing, so callers may
 * poll before native startup finishes. Qt starts at most once per process. onCreate claims a
 * static flag and runs the Qt startup on a separate thread. onDestroy, in the claiming instance
 * only, waits for that thread before closing the native service. onStartCommand publishes the
 * running instance for getInstance.
 */
package com.galtebex.victronconnect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.qtproject.qt.android.bindings.QtService;

public class PlatformHelperService extends QtService {
    private static final String TAG = "[PlatformHelperServiceVictronConnect]";
    public static PlatformHelperService instance;
    private static final String CHANNEL_ID = "VICTRON_CONNECT_SERVICE_CHANNEL";

    private final LocalBinder binder = new LocalBinder();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Intent mIntent;
    /**
     * Only appLoadCompleted writes it, and only to true.
     */
    private static volatile boolean appReady = false;

    // Class-level flag - whether Qt has already been started in this process
    private static volatile boolean mQtStartedInProcess = false;

    // Instance-level flag - whether THIS instance started Qt
    private volatile boolean mOwnsQt = false;

    // Startup thread tracking for clean teardown
    private Thread mStartupThread;

    public static native void closeQtService();
    public static native String sendAllData();
    public static native String sendDeviceData(String bindPrefix);
    public static native String getBitmap(String imgPath, int height, int width);
    public static native void startScan();

    public class LocalBinder extends Binder {
        /**
         * Lets in-process clients bound through onBind reach this service object directly.
         */
        PlatformHelperService getService() {
            return PlatformHelperService.this;
        }
    }

    public static String getAllData(){
        // Before readiness "{}" comes back, which FullListScreen treats as no devices.
        if(!appIsReady())
            return "{}";

        return sendAllData();
    }

    public static void restartScan(){
        if(!appIsReady())
            return;

        startScan();
    }


    public static String getIconBitmap(String imgPath, int height, int width){
        // Before readiness the empty string makes FullListScreen.getIcon fall back to the app
        // icon.
        if(!appIsReady())
            return "";

        return getBitmap(imgPath, height, width);
    }

    public static String getDeviceData(String bindPrefix){
        if(!appIsReady())
            return "{}";

        return sendDeviceData(bindPrefix);
    }

    public static PlatformHelperService getInstance(){
        return instance;
    }

    public Intent getIntent(){ return mIntent; }

    public static boolean appIsReady(){ return appReady; }

    public static void appLoadCompleted(){
        appReady = true;
    }


    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Service bound.");

        return binder;
    }

    /**
     * Called when the last client unbinds. Kills the process on Android 12 and later,
     * or when the app is in the foreground.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "Unbinding and preparing to stop.");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || BleScanManager.isAppInForeground(getApplicationContext())) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        // Returning false means onRebind is not called if clients bind again later.
        return false;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "Creating service");

        // If Qt was already started by a previous instance,
        // don't start it again in this process
        if (mQtStartedInProcess) {
            // A second instance returns without calling super.onCreate and keeps mOwnsQt false, so
            // its onDestroy skips teardown.
            Log.w(TAG, "Qt already started in this process; not starting a second instance");
            return;
        }

        // Mark that this instance now owns the Qt service
        mQtStartedInProcess = true;
        mOwnsQt = true;

        // Start Qt initialization on a background thread
        mStartupThread = new Thread(() -> super.onCreate());
        // super.onCreate runs on the new thread, so onCreate returns before Qt has finished
        // starting; meanwhile the static wrappers answer with placeholders until the ready flag is
        // set.
        mStartupThread.start();

        Log.d(TAG,"Service created");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy Service");


        // Only perform Qt teardown if this instance owns the Qt service
        if (!mOwnsQt) {
            Log.w(TAG, "Instance does not own Qt, skipping Qt teardown");
            return;
        }

        // On a new background thread, wait for the startup thread to finish
        // before closing the Qt service.
        Thread startupThreadToJoin = mStartupThread;
        // The join happens on a fresh thread so onDestroy does not block the main thread; the
        // local copy fixes which startup thread is joined.
        new Thread(() -> {
            if (startupThreadToJoin != null) {
                try {
                    // Wait for the startup tasks to complete.
                    startupThreadToJoin.join();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and still goes on to tear down.
                    Thread.currentThread().interrupt();
                }
            }
            Log.d(TAG, "Startup complete, tearing down Qt");
            try {
                closeQtService();
            } catch (UnsatisfiedLinkError e) {
                Log.w(TAG, "Native library not loaded, skipping closeQtService");
            }
            // super.onDestroy runs last, after the native side has been closed.
            super.onDestroy();
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.mIntent = intent;

        super.onStartCommand(intent, flags, startId);

        Log.d(TAG, "onStart Service");
        // instance is set only here, so getInstance returns null until the service has received a
        // start command.
        instance = this;
        createNotificationChannel();
        startForeground(1, getNotification());

        // Pull data once on start
        getAllData();

        // START_NOT_STICKY: after the system kills the service, it recreates it only if new start
        // requests are pending.
        return START_NOT_STICKY;
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "VictronConnect Service", NotificationManager.IMPORTANCE_HIGH);

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    private Notification getNotification() {

        // Uses the same CHANNEL_ID as createNotificationChannel; on API 26 and later that channel
        // must exist for the notification to be shown.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("VictronConnect")
            .setContentText("VictronConnect has been started as a service")
            .setSmallIcon(R.drawable.ic_launcher);

        notificationBuilder.setChannelId(CHANNEL_ID);
        notificationBuilder.setPriority(4);

        return notificationBuilder.build();
    }
}
