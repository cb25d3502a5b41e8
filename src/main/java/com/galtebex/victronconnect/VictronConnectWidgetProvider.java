/*
 * Drives home-screen widgets that each show one device: a name, an age timer and up to six
 * labelled readings in three columns. Data comes from SharedStorage, where each widget id maps to
 * a device uid and each uid maps to its latest JSON. updateAll redraws every widget, while
 * updateDevice redraws only the widgets bound to one uid. Lifecycle callbacks keep the stored
 * links and BleScanManager's background work in step with the widgets present, and tapping the
 * refresh area requests a new readout.
 */
package com.galtebex.victronconnect;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VictronConnectWidgetProvider extends AppWidgetProvider {
    private static final String ACTION_UPDATE_ALL = "com.galtebex.victronconnect.ACTION_UPDATE_ALL";
    private static final String CLOCK_UPDATE_WIDGET = "com.galtebex.victronconnect.CLOCK_UPDATE";
    private static final String ACTION_DEVICE_UPDATED = SharedStorage.ACTION_DEVICE_UPDATED;
    private static final String APPWIDGET_UPDATE_OPTIONS = AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED;
    private static final String APPWIDGET_UPDATE = AppWidgetManager.ACTION_APPWIDGET_UPDATE;
    private static String TAG = "[VictronConnectWidgetProvider]";
    private long last_start_service = 0;
    private static final long CLOCK_INTERVAL = 60000;
    /**
     * instance is set only in onEnabled, so it stays null until that callback runs in this
     * process.
     */
    public static VictronConnectWidgetProvider getInstance() { return instance; } public static VictronConnectWidgetProvider instance;
    @Override public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) { super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d(TAG, "onUpdate"); updateAll(context); BleScanManager.reconcileBackgroundWork(context); }
    @Override public void onEnabled(Context context) { super.onEnabled(context); Log.d(TAG, "onEnabled"); instance = this;
        BleScanManager.reconcileBackgroundWork(context); }
    /**
     * Drops each deleted widget's device link before BleScanManager reconciles with the removed
     * ids.
     */
    @Override public void onDeleted(Context context, int[] appWidgetIds) { super.onDeleted(context, appWidgetIds); for (int id : appWidgetIds) {
            SharedStorage.removeWidget(context, id); }
        BleScanManager.reconcileAfterWidgetsDeleted(context, appWidgetIds); }
    @Override public void onDisabled(Context context) { super.onDisabled(context); Log.d(TAG, "onDisabled"); BleScanManager.reconcileWithoutWidgets(context); }
    @Override public void onReceive(Context context, Intent intent) { super.onReceive(context, intent);
        Log.d(TAG, "onReceive. Intent action: " + intent.getAction());
        // super.onReceive first routes standard widget actions to the callbacks above. Then any
        // APPWIDGET_UPDATE, including the refresh tap built in updateWidget, also requests a
        // readout. A device-update broadcast redraws the matching widgets, and an options change
        // redraws all widgets.
        if (APPWIDGET_UPDATE.equals(intent.getAction())) requestDataRefresh(context); if (ACTION_DEVICE_UPDATED.equals(intent.getAction())) { String deviceId = intent.getStringExtra(SharedStorage.EXTRA_DEVICE_ID); String deviceJson = intent.getStringExtra(SharedStorage.EXTRA_DEVICE_JSON); updateDevice(context, deviceId, deviceJson); } if (APPWIDGET_UPDATE_OPTIONS.equals(intent.getAction())) { updateAll(context); } }
    private static void requestDataRefresh(Context context) {
        // The explicit component plus setPackage keeps START_READOUT inside this app's
        // BleScanReceiver.
        Log.d(TAG, "Requesting data refresh to BleScanner"); Intent intent = new Intent(context, BleScanManager.BleScanReceiver.class);
        intent.setAction(BleScanManager.ACTION_START_READOUT);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent); }
    public static void updateAll(Context context) { Log.d(TAG, "updateAll"); AppWidgetManager manager = AppWidgetManager.getInstance(context); ComponentName thisWidget = new ComponentName(context, VictronConnectWidgetProvider.class);
        int[] widgetIds = manager.getAppWidgetIds(thisWidget);
        // A widget without a stored link passes null to getDevice, which then reads the key
        // device_null.
        for (int widgetId : widgetIds) { String uid = SharedStorage.getWidget(context, widgetId); String deviceJson = SharedStorage.getDevice(context, uid); updateWidget(context, manager, widgetId, deviceJson); } }
    public static void updateDevice(Context context, String deviceId, String deviceJson) { Log.d(TAG, "updateDevice: " + deviceId);
        if(deviceId == null || deviceJson == null) return; AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, VictronConnectWidgetProvider.class);
        int[] widgetIds = manager.getAppWidgetIds(thisWidget);
        for (int widgetId : widgetIds) { String wUid = SharedStorage.getWidget(context, widgetId);
            // The JSON passed in is replaced by the stored copy, so widgets show what saveDevice
            // kept. This can be the older reading when the new one had no delegates.
            if(wUid != null && wUid.equals(deviceId)) { deviceJson = SharedStorage.getDevice(context, deviceId);
                updateWidget(context, manager, widgetId, deviceJson); } } }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String deviceJson) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        Intent appIntent = new Intent(context, PlatformHelper.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every widget shares one open-app
        // PendingIntent and one refresh PendingIntent.
        PendingIntent appPIntent = PendingIntent.getActivity(
                context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.grid_container, appPIntent);
        Intent refreshIntent = new Intent(context, VictronConnectWidgetProvider.class);
        refreshIntent.setAction(APPWIDGET_UPDATE);
        PendingIntent refreshPIntent = PendingIntent.getBroadcast(
                context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.refresh_area, refreshPIntent);


        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();
        long lastUpdate = 0;
        if (deviceJson != null && !deviceJson.isEmpty()) {
            // Any JSON error, such as a missing customName or delegates, returns before
            // updateAppWidget, so the widget keeps its previous content.
            try {
                JSONObject deviceObj = new JSONObject(deviceJson);
                views.setTextViewText(R.id.custom_name, deviceObj.getString("customName"));
                lastUpdate = deviceObj.optLong("lastUpdate");

                JSONArray delegates = deviceObj.getJSONArray("delegates");
                for (int j = 0; j < delegates.length(); j++) {
                    labels.add(delegates.getJSONObject(j).getString("name"));
                    values.add(delegates.getJSONObject(j).getString("data"));
                }
            } catch (JSONException e) { e.printStackTrace(); return; }
        }
        if(lastUpdate > 0) {
            long elapsedNow = SystemClock.elapsedRealtime();
            long now = System.currentTimeMillis();
            // Moves lastUpdate onto the elapsedRealtime clock the chronometer uses. With
            // elapsedRealtime at 1,000,000 ms and an age of 90,000 ms, the base is 910,000, so the
            // chronometer shows 01:30 and keeps counting.
            long baseTime = (elapsedNow - (now - lastUpdate));
            long age = now - lastUpdate;

            String format;
            // Past one hour (3,600,000 ms), the format is a fixed relative phrase with no %s, so
            // the chronometer shows that text instead of a running clock.
            if (age > DateUtils.HOUR_IN_MILLIS) {
                format = DateUtils.getRelativeTimeSpanString(lastUpdate, now, DateUtils.SECOND_IN_MILLIS).toString();
            } else format = "%s";

            views.setChronometer(R.id.last_update, baseTime, format, true);
        }
        else views.setTextViewText(R.id.last_update, "--");

        int itemCount = Math.min(labels.size(), 6);
        // No readings means no updateAppWidget call, so a widget whose device has no delegates or
        // no stored JSON keeps what it showed before.
        if (itemCount < 1) return;
        // Columns are cleared first so each redraw replaces rows instead of appending to them.
        views.removeAllViews(R.id.col_1);
        views.removeAllViews(R.id.col_2);
        views.removeAllViews(R.id.col_3);
        for (int i = 0; i < itemCount; i++) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.data_item);
            row.setTextViewText(R.id.label, labels.get(i));
            row.setTextViewText(R.id.value, values.get(i));
            // Round-robin placement: with six items, indices 0 and 3 go to col_1, 1 and 4 go to
            // col_2, and 2 and 5 go to col_3.
            int targetCol = (i % 3 == 0) ? R.id.col_1 : (i % 3 == 1) ? R.id.col_2 : R.id.col_3;
            views.addView(targetCol, row);
        }
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
    public static String formatTimeAgo(long timestamp) {
        // Treats the argument as a duration in milliseconds. For example, 90,061,000 gives 1501
        // minutes, 25 hours and 1 day, so it returns "1d 1h " with a trailing space, while
        // 3,000,000 gives "50m".
        long minutes = timestamp / DateUtils.MINUTE_IN_MILLIS;
        long hours = minutes / 60;
        long days = hours / 24;
        if (days > 0) return days + "d " + (hours % 24) + "h "; else if (hours > 0) return hours + "h " + (minutes % 60) + "m"; else return minutes + "m"; } }
