/*
 * Turns device updates into system notifications, with at most one notification per device and
 * alert type (alarm or error), and records acknowledgments when the user dismisses one. Each
 * device and type keeps its state in a private SharedPreferences file, under keys of the form
 * "alert.<deviceId>.<type>.<suffix>": the time it was last posted and a hash of its body text.
 * onDeviceUpdated reads that state and reposts only when the body text changes or an hour has
 * passed. Dismissing a notification sends a broadcast back into onReceive, which moves the stored
 * time forward. The clearing methods delete keys by prefix, so the next non-empty update counts as
 * new and posts at once.
 */
package com.galtebex.victronconnect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles both broadcasts this class defines; the logic itself is static, so callers can also
 * invoke onDeviceUpdated directly.
 */
public class AlarmNotificationCenter extends BroadcastReceiver {
    private static String TAG = "[AlarmNotifCenter]";

    // Extras for actions
    public static final String EXTRA_DEVICE = "deviceId";
    public static final String EXTRA_TYPE = "type"; // TYPE_ALARM or TYPE_ERROR

    /**
     * Holds only keys built by stateKey; clearAll removes just the "alert." keys from it.
     */
    private static final String PREF_NAME = "alarm_notification_state";
    /**
     * Update broadcasts carry their data in "device_id" and "device_json" extras, not in
     * EXTRA_DEVICE.
     */
    public static final String ACTION_DEVICE_UPDATED = "com.galtebex.victronconnect.ACTION_DEVICE_UPDATED";
    public static final String ACTION_NOTIFICATION_CLICK = "com.galtebex.victronconnect.ACTION_NOTIFICATION_CLICK";
    /**
     * Sent by the delete intent from buildActionPendingIntent, carrying EXTRA_DEVICE and
     * EXTRA_TYPE.
     */
    public static final String ACTION_ACK_ALERT = "com.galtebex.victronconnect.ACTION_ACK_ALERT";


    // Alert types
    private static final String TYPE_ALARM = "alarm";
    private static final String TYPE_ERROR = "error";

    // IDs
    private static final String CHANNEL_ALARMS = "vc_alarms";
    private static final String CHANNEL_ERRORS = "vc_errors";

    private static final String KEY_ALARMS = "alarms";
    private static final String KEY_ERRORS = "errors";
    private static final String KEY_CUSTOM_NAME = "customName";

    // Frequency control
    private static final long NOTIFICATION_REPEAT_INTERVAL = 60 * 60 * 1000L; // 1 hour

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "onReceive:" + action);

        // An intent missing either extra is ignored without any change to stored state.
        if  (ACTION_DEVICE_UPDATED.equals(action)) {
            String deviceId = intent.getStringExtra(SharedStorage.EXTRA_DEVICE_ID);
            String deviceJson = intent.getStringExtra(SharedStorage.EXTRA_DEVICE_JSON);
            if (deviceId != null && deviceJson!= null) {
                onDeviceUpdated(context, deviceId, deviceJson);
            }
        }
        else if (ACTION_ACK_ALERT.equals(action)) {
            String deviceId = intent.getStringExtra(EXTRA_DEVICE);
            String typeStr = intent.getStringExtra(EXTRA_TYPE);
            if (deviceId != null && typeStr != null) {
                acknowledgeType(context, deviceId, typeStr);
            }
        }
    }

    /** Call when a device JSON update is received. */

    public static void onDeviceUpdated(Context context, String deviceId, String deviceJson) {
        // Skip notification logic if background notifications are disabled
        if (!BleScanManager.backgroundNotificationsEnabled(context)) {
            // Returns before any stored state is read or written, so hashes and times from earlier
            // updates survive.
            return ; // no need to wrestle with json decoding
        }

        // First check if there are any messages at all
        if (deviceJson.contains("\"alarms\":[]") && deviceJson.contains("\"errors\":[]")) {
            // Text match only: it catches compact JSON like "alarms":[] with no spaces; other
            // formatting falls through to the full parse, which reaches the same clear below.
            clearAllForDevice(context, deviceId);
            return;
        }

        JSONObject deviceObj = null;
        // On malformed JSON the stack trace is logged and stored state is left unchanged.
        try {
            deviceObj = new JSONObject(deviceJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        final String customName = deviceObj.optString(KEY_CUSTOM_NAME, deviceId);
        // optJSONArray gives null when the key is absent or not an array; buildBodyFromArray
        // treats that the same as an empty array.
        final JSONArray alarmsArray = deviceObj.optJSONArray(KEY_ALARMS);
        final JSONArray errorsArray = deviceObj.optJSONArray(KEY_ERRORS);

        final String alarmsBody = buildBodyFromArray(alarmsArray);
        final String errorsBody = buildBodyFromArray(errorsArray);

        SharedPreferences prefs = prefs(context);
        // One editor is shared by both maybeNotifyForType calls, so their writes land together at
        // the apply below.
        SharedPreferences.Editor editor = prefs.edit();
        // Taken once so that both types record the same post time.
        long now = System.currentTimeMillis();

        // If no alarms and no errors, clear state
        boolean hasAlarms = alarmsBody != null;
        boolean hasErrors = errorsBody != null;

        // For example, {"alarms":[],"errors":[]} with spaces in it lands here after parsing.
        if (!hasAlarms && !hasErrors) {
            clearAllForDevice(context, deviceId);
            return;
        }

        // Alarms
        if (hasAlarms) {
            maybeNotifyForType(context, prefs, editor, now, deviceId, TYPE_ALARM, customName, alarmsBody);
        } else {
            // Removes only this type's stored keys, so a later alarm for the device counts as new
            // while error state is kept.
            clearTypeForDevice(context, deviceId, TYPE_ALARM);
        }

        // Errors
        if (hasErrors) {
            maybeNotifyForType(context, prefs, editor, now, deviceId, TYPE_ERROR, customName, errorsBody);
        } else {
            clearTypeForDevice(context, deviceId, TYPE_ERROR);
        }

        // Writes asynchronously; the editor is empty if neither type posted.
        editor.apply();
    }

    /** Mark an alert type as acknowledged. Stops repeats until the body changes or the repeat interval passes. */
    public static void acknowledgeType(Context context, String deviceId, String typeStr) {
        SharedPreferences prefs = prefs(context);
        // Same key that maybeNotifyForType reads, so storing now makes hasExpired false for the
        // next hour.
        String lastKey = stateKey(deviceId, typeStr, "last");
        long now = System.currentTimeMillis();

        // Use commit so the acknowledgment is written synchronously
        prefs.edit().putLong(lastKey, now).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * For example, deviceId "abc", type "alarm" and suffix "last" give "alert.abc.alarm.last",
     * which begins with the prefixes the clear methods match.
     */
    private static String stateKey(String deviceId, String typeStr, String suffix) {
        return "alert." + deviceId + "." + typeStr + "." + suffix;
    }

    /**
     * Posts or reposts one type's notification. New state goes into the caller's editor and is not
     * applied here.
     */
    private static void maybeNotifyForType(
            Context context,
            SharedPreferences prefs,
            SharedPreferences.Editor editor,
            long now,
            String deviceId,
            String typeStr,
            String customName,
            String body
    ) {
        String lastKey = stateKey(deviceId, typeStr, "last");
        String bodyKey = stateKey(deviceId, typeStr, "bodyHash");

        // With no stored time, last is 0, so a first sighting always counts as expired.
        long last = prefs.getLong(lastKey, 0L);
        int currentHash = body != null ? body.hashCode() : 0;
        int savedHash = prefs.getInt(bodyKey, 0);

        // Example: body "Low voltage" is posted at t. An identical body at t+10 min has an equal
        // hash and 600,000 < 3,600,000, so nothing is posted. A changed body, or any update at
        // t+60 min, posts again.
        boolean hasChanged = currentHash != savedHash;
        boolean hasExpired = (now - last) >= NOTIFICATION_REPEAT_INTERVAL;

        // Repost if the body changed or the repeat interval has passed (also after an acknowledgment).
        boolean shouldNotify = hasChanged || hasExpired;
        if (!shouldNotify) return;

        ensureChannels(context);
        // The same device and type always give the same ID, so a repost replaces the earlier
        // notification.
        int notifId = buildNotificationId(deviceId, typeStr);

        PendingIntent deleteIntent = buildActionPendingIntent(context, deviceId, typeStr, ACTION_ACK_ALERT);
        // The same intent and request code 0 are used every time, so all these notifications share
        // one content PendingIntent.
        Intent clickIntent = new Intent(context, PlatformHelper.class);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, piFlags);
        // Any type other than "alarm" uses the errors channel and the error icon.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, TYPE_ALARM.equals(typeStr) ? CHANNEL_ALARMS : CHANNEL_ERRORS)
                .setSmallIcon(TYPE_ALARM.equals(typeStr) ? android.R.drawable.stat_sys_warning : android.R.drawable.stat_notify_error)
                .setContentTitle(customName)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDeleteIntent(deleteIntent);

        NotificationManagerCompat.from(context).notify(notifId, builder.build());

        // State is written only after a post, so a skipped update leaves the earlier time and hash
        // in place.
        editor.putLong(lastKey, now);
        editor.putInt(bodyKey, currentHash);
    }

    /**
     * Deletes only stored keys; the next non-empty update finds no time and no hash, and posts at
     * once.
     */
    private static void clearAllForDevice(Context context, String deviceId) {
        // Remove all alerts for device
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        String prefix = "alert." + deviceId + ".";
        // Loops over getAll, which returns a snapshot; removals go through the editor and take
        // effect on apply.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Same as clearAllForDevice, limited to one type's keys.
     */
    private static void clearTypeForDevice(Context context, String deviceId, String typeStr) {
        // Remove alert state of one type for device
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        String prefix = "alert." + deviceId + "." + typeStr +  ".";
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Returns null for a missing or empty array. For ["A","B"] it gives "• A\n• B"; for ["A"] it
     * gives just "A", with no bullet.
     */
    private static String buildBodyFromArray(JSONArray array) {
        if (array == null || array.length() == 0) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            Object o = array.opt(i);
            if (o == null) continue;
            String text = String.valueOf(o);
            if (sb.length() > 0) sb.append('\n');
            if (array.length() > 1) sb.append("• ");
            sb.append(text);
        }
        return sb.toString();
    }

    /**
     * String.hashCode is deterministic, so the ID is the same across process restarts.
     */
    private static int buildNotificationId(String deviceId, String typeStr) {
        // Stable ID per device + type
        return ((deviceId + ":" + typeStr).hashCode());
    }

    private static PendingIntent buildActionPendingIntent(Context context, String deviceId, String typeStr, String action) {
        Intent intent = new Intent(context, AlarmNotificationCenter.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_DEVICE, deviceId);
        intent.putExtra(EXTRA_TYPE, typeStr);
        // PendingIntent matching ignores extras, so a distinct request code per device and type
        // keeps one device's ack intent from overwriting another's under FLAG_UPDATE_CURRENT.
        int reqCode = ((deviceId + ":" + typeStr + ":ack").hashCode());
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(context, reqCode, intent, flags);
    }

    /**
     * Creates each channel only if it is absent, so later calls do not reapply these settings to a
     * channel that already exists.
     */
    private static void ensureChannels(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        if (nm.getNotificationChannel(CHANNEL_ALARMS) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ALARMS,
                    "Alarms",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("VictronConnect device alarms");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            nm.createNotificationChannel(channel);
        }
        if (nm.getNotificationChannel(CHANNEL_ERRORS) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ERRORS,
                    "Errors",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("VictronConnect device errors");
            channel.enableLights(true);
            channel.setLightColor(Color.YELLOW);
            nm.createNotificationChannel(channel);
        }
    }

    /** Clear all stored alert state. */
    public static void clearAll(Context context) {
        // Clears state for every device, so each next non-empty update posts immediately.
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("alert.")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
