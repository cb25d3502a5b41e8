/*
 * Android Auto entry point that checks the connecting host by build type and, for each new
 * session, binds PlatformHelperService once if it isn't already running, moves itself to the
 * foreground with a notification and hands back a CarSession. The bind made there is released in
 * onDestroy, with serviceBound shared between the two to decide whether an unbind is due.
 */
package com.galtebex.victronconnect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarAppService;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;
import androidx.core.app.NotificationCompat;

public class CarService extends CarAppService {

    private static String TAG = "[CarAppService]";

    /**
     * Created once and reused by later sessions; its callbacks only log.
     */
    private ServiceConnection serviceConnection;
    /**
     * Marks that onCreateSession made a bind, so later sessions don't bind again and onDestroy
     * knows to unbind.
     */
    private boolean serviceBound = false;

    @Override
    public @NonNull HostValidator createHostValidator() {
        // Only a debug build takes any host; a release build takes the known Android Auto hosts.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
        }
        return new HostValidator.Builder(getApplicationContext())
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build();
    }

    @Override
    public @NonNull Session onCreateSession() {
        // A later session keeps the connection that an earlier one bound.
        if (serviceConnection == null) serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "Service connected.");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.e(TAG, "Service disconnected unexpectedly.");
            }
        };

        // Skipped when PlatformHelperService.getInstance() is non-null or a bind was already made.
        if (PlatformHelperService.getInstance() == null && !serviceBound) {
            // App not yet started
            Log.d(TAG,"App not started, staring...");
            Intent serviceIntent = new Intent(getApplicationContext(), PlatformHelperService.class);
            // BIND_AUTO_CREATE creates the service if needed and keeps it alive while this binding
            // lasts.
            boolean boundSuccessfully = getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
            if (!boundSuccessfully) {
                Log.e(TAG, "Failed to bind to service.");
            }
        }
        // The channel must exist before startForeground posts a notification on it; creating the
        // same channel again does no harm.
        createNotificationChannel();
        startForeground(2, getNotification());
        return new CarSession();
    }

    private static final String CHANNEL_ID = "AUTO_SERVICE_CHANNEL";

    private void createNotificationChannel() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // High importance applies to every notification posted on this channel.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Car App Service",
                NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);
    }

    private Notification getNotification() {

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("VictronConnect")
                .setContentText("App is running in Android Auto")
                .setSmallIcon(R.drawable.ic_launcher)
                .setChannelId(CHANNEL_ID)
                .setPriority(4)
                .build();
    }

    @Override
    public void onDestroy() {
        // Only unbind when onCreateSession actually bound the service
        if (serviceBound) {
            // Unbinding before super.onDestroy releases the binding while the service is still
            // intact.
            getApplicationContext().unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onDestroy();
        Log.d(TAG, "destroy");
        stopForeground(true);
    }
}
