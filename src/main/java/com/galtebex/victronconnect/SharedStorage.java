/*
 * Persists device readings and widget-to-device links in the private SharedPreferences file
 * victron_connect and tells in-process listeners when they change. The key devices holds a string
 * set of known uids, device_<uid> holds the latest JSON for that uid, and widget_device_<widgetId>
 * holds the uid a widget shows. Readers such as the widget provider first look up a widget's uid
 * and then that uid's JSON.
 */
package com.galtebex.victronconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SharedStorage {
    private static final String PREF_NAME = "victron_connect";
    private static final String DEVICES_KEY = "devices";
    private static final String DEVICE_PREFIX = "device_";
    private static final String WIDGET_PREFIX = "widget_device_";
    private static String TAG = "[SharedStorage]";
    public interface OnDataChangedListener { void onDeviceUpdated(String deviceJson); }
    private static final Set<OnDataChangedListener> listeners = new HashSet<>();
    public static void addListener(OnDataChangedListener listener) { synchronized (listeners) { listeners.add(listener); } }
    public static void removeListener(OnDataChangedListener listener) { synchronized (listeners) { listeners.remove(listener); } }
    /**
     * Copies the listener set under the lock and calls the copy outside it. This lets a listener
     * add or remove listeners during its callback without a ConcurrentModificationException.
     */
    private static void notifyDeviceUpdatedInternal(String deviceJson) {
        // Notify listeners in the same process
        Set<OnDataChangedListener> snapshot;
        synchronized (listeners) {
            snapshot = new HashSet<>(listeners);
        }
        for (OnDataChangedListener l : snapshot) {
            l.onDeviceUpdated(deviceJson);
        }
    }
    private static SharedPreferences getPrefs(Context context) { return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
    public static void saveWidget(Context context, String widgetId, String uid) {
        Log.d(TAG, "ADDING WIDGET: " + widgetId + " UID: " + uid);
        SharedPreferences prefs = getPrefs(context);
        // commit writes synchronously, so the mapping is readable before listeners hear of it; the
        // null payload signals a change that carries no device JSON.
        prefs.edit().putString(WIDGET_PREFIX + widgetId, uid).commit();
        notifyDeviceUpdatedInternal(null);
    }
    public static void removeWidget(Context context, int widgetId) { SharedPreferences prefs = getPrefs(context); prefs.edit().remove(WIDGET_PREFIX + widgetId).apply(); }
    /**
     * An empty uid is ignored. The first save for a uid records it in devices and stores the JSON.
     * Later saves are dropped when delegates is missing, because optString then returns "", so a
     * reading without delegates never overwrites a stored one. A delegates array, even [], becomes
     * non-empty text and is saved. Parse errors are printed and nothing is written.
     */
    public static void saveDevice(Context context, String jsonString) { SharedPreferences prefs = getPrefs(context); try { JSONObject obj = new JSONObject(jsonString); String id = obj.getString("uid"); if (id.isEmpty()) return; Set<String> deviceIds = prefs.getStringSet(DEVICES_KEY, new HashSet<>()); if (!deviceIds.contains(id)) { deviceIds.add(id); prefs.edit().putStringSet(DEVICES_KEY, deviceIds).apply(); }
            else if(obj.optString("delegates").isEmpty()) { Log.d(TAG, "HASNODELEGATES: " + jsonString); return; } prefs.edit().putString(DEVICE_PREFIX + id, jsonString).apply(); } catch (Exception e) { e.printStackTrace(); } }
    public static void saveDeviceAndNotify(Context context, String jsonString) { saveDevice(context, jsonString); // Notify in-process listeners
        notifyDeviceUpdatedInternal(jsonString); }
    public static String getDevice(Context context, String uid) { SharedPreferences prefs = getPrefs(context); return prefs.getString(DEVICE_PREFIX + uid, null); }
    public static String getWidget(Context context, int widgetId) { SharedPreferences prefs = getPrefs(context); return prefs.getString(WIDGET_PREFIX + widgetId, null); }
    /**
     * Only String values whose key starts with device_ are returned, keyed by uid, so device_abc
     * yields abc. The key devices fails the prefix test because its seventh character is s, and
     * widget_device_ keys do not start with the prefix.
     */
    public static Map<String, String> getAllDevices(Context context) { SharedPreferences prefs = getPrefs(context); Map<String, ?> all = prefs.getAll(); Map<String, String> devices = new HashMap<>(); for (Map.Entry<String, ?> entry : all.entrySet()) { if (entry.getKey().startsWith(DEVICE_PREFIX) && entry.getValue() instanceof String) { devices.put(entry.getKey().substring(DEVICE_PREFIX.length()), (String) entry.getValue()); } } return devices;
    }
    // Broadcast action and extras for device updates
    public static final String ACTION_DEVICE_UPDATED = "com.galtebex.victronconnect.ACTION_DEVICE_UPDATED";
    public static final String EXTRA_DEVICE_ID = "device_id";
    public static final String EXTRA_DEVICE_JSON = "device_json";
}
