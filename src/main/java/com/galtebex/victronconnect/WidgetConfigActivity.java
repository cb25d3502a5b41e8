/*
 * Configuration screen that links a home-screen widget to one stored device. onCreate reads the
 * widget id from the launch intent and closes at once if it is missing. Otherwise it shows
 * SharedStorage's devices in a ListView, subscribes to storage changes so the list refreshes, and
 * binds PlatformHelperService for as long as the screen lives. Tapping a row stores the
 * widget-id-to-uid link and returns RESULT_OK with that id. onDestroy removes the listener and the
 * binding in reverse.
 */
package com.galtebex.victronconnect;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The WidgetConfig activity lists all devices known to SharedStorage.
 * When one of the list items is clicked, the home screen widget is linked
 * to the selected device and this activity closes.
 */
public class WidgetConfigActivity extends AppCompatActivity {
    private static String TAG = "[VCWidgetConfigAct]";
    /**
     * Stays invalid when the launch intent carries no id, which makes onCreate close the screen.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private BroadcastReceiver dataReceiver;
    /**
     * Set in onCreate and used for SharedStorage reads and writes, independent of the Activity's
     * own lifetime.
     */
    private static Context appContext;

    private ListView deviceList;
    private TextView tvEmpty;
    private DeviceAdapter adapter;
    /**
     * The same list object is handed to the adapter, so it is only cleared and refilled in place,
     * never replaced.
     */
    private final List<DeviceInfo> deviceListData = new ArrayList<>();
    private Handler handler = new Handler(Looper.getMainLooper());

    private static final String ACTION_DATA_UPDATED = "com.galtebex.victronconnect.ACTION_UPDATE_WIDGET";
    private static final String ACTION_UPDATE_ALL = "com.galtebex.victronconnect.ACTION_UPDATE_ALL";
    private static final String APPWIDGET_UPDATE = AppWidgetManager.ACTION_APPWIDGET_UPDATE;

    public static final String PREFS_NAME = "victron_connect";
    public static final String KEY_DEVICES = "devices";

    /**
     * First set from bindService's return, then by onServiceConnected; a lost connection keeps the
     * binding, which the system restores. onDestroy only unbinds while it is true.
     */
    private boolean serviceBound;

    /**
     * Keyed by each device's icon value; a miss gives the entry a null icon.
     */
    private static final Map<String, String> iconCache = new ConcurrentHashMap<>();

    // Shared storage listener
    private final SharedStorage.OnDataChangedListener dataChangedListener = deviceJson -> {
        // May fire for any change; updateDeviceList rebuilds the whole list and moves the UI
        // update to the main thread itself.
        updateDeviceList();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        setContentView(R.layout.activity_widget_config);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // finish without setResult leaves the result at RESULT_CANCELED.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        deviceList = findViewById(R.id.device_list);
        tvEmpty = findViewById(R.id.tv_empty);
        adapter = new DeviceAdapter();
        deviceList.setAdapter(adapter);

        // Click listener for device list items
        deviceList.setOnItemClickListener((parent, view, position, id) -> {
            // The position indexes deviceListData directly, because that list backs the adapter.
            String uid = deviceListData.get(position).uid;
            Log.d(TAG, "Adding widget for product with uid:" + uid);
            saveAndFinish(uid);
        });

        SharedStorage.addListener(dataChangedListener);

        serviceIntent = new Intent(this, PlatformHelperService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the binding is released in
        // onDestroy.
        serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        updateDeviceList();
    }

    private void updateDeviceList() {
        // Maps each device uid to a JSON string holding at least "customName" and "icon".
        Map<String, String> deviceInfoMap = SharedStorage.getAllDevices(appContext);

        // Convert to list for display
        final List<DeviceInfo> items = new ArrayList<>();
        for (Map.Entry<String, String> entry : deviceInfoMap.entrySet()) {
            try {
                JSONObject jsonObject = new JSONObject(entry.getValue());

                String uid = entry.getKey();
                // getString throws when a key is missing. The catch then skips only that device;
                // for example, one entry without "icon" is dropped while the rest are still
                // listed.
                String customName = jsonObject.getString("customName");
                String icon = jsonObject.getString("icon");
                String iconData = iconCache.get(icon);

                items.add(new DeviceInfo(customName, iconData, uid));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The adapter and views must change on the UI thread. The list is swapped there in one
        // step so the adapter never sees a half-filled list.
        runOnUiThread(() -> {
            deviceListData.clear();
            deviceListData.addAll(items);
            adapter.notifyDataSetChanged();
            updateEmptyState();
        });
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Without removal, SharedStorage would keep calling into this destroyed Activity.
        SharedStorage.removeListener(dataChangedListener);

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        if (dataReceiver != null) {
            unregisterReceiver(dataReceiver);
        }

        super.onDestroy();
    }

    private void updateEmptyState() {
        // An empty list swaps the ListView for the empty-state text.
        if (deviceListData.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            deviceList.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            deviceList.setVisibility(View.VISIBLE);
        }
    }

    private static class DeviceInfo {
        String customName;
        String iconBase64;
        String uid;

        DeviceInfo(String customName, String iconBase64, String uid) {
            this.customName = customName;
            this.iconBase64 = iconBase64;
            this.uid = uid;
        }
    }

    private class DeviceAdapter extends ArrayAdapter<DeviceInfo> {
        DeviceAdapter() {
            super(WidgetConfigActivity.this, R.layout.list_item_device, deviceListData);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled rows and inflates only when none is offered.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_device, parent, false);
            }
            TextView name = convertView.findViewById(R.id.device_name);
            DeviceInfo item = deviceListData.get(position);
            name.setText(item.customName);
            return convertView;
        }
    }

    private void saveAndFinish(String uid) {
        Log.d(TAG, "saveAndFinish");

        // Link the widget to the chosen device
        SharedStorage.saveWidget(appContext, Integer.toString(appWidgetId), uid);
        sendBroadcast(new Intent(APPWIDGET_UPDATE, null, this, VictronConnectWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId }));

        // Return result
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget host keeps the new widget only when it receives RESULT_OK with the widget id.
        setResult(RESULT_OK, resultValue);
        finish();
    }
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Instant readout service connected");
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    private Intent serviceIntent;
}
